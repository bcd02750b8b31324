/*
 * Renders the "关于" settings section as an object that holds a NavController and a Context. Calling
 * it inside a lazy list item shows an expandable section with three SettingsItem rows separated by
 * inset dividers. The first row navigates in-app to the About route, and the other two hand web
 * pages to an external viewer through ACTION_VIEW intents. Each click handler is remembered
 * against the dependency it captures, so recompositions reuse the same lambda.
 */
package com.lanlavia.android.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavia.android.navigation.NavRoutes

class AboutSectionItem(
    private val navController: NavController,
    private val context: Context
) {
    /**
     * The invoke operator lets an instance be called like a function, given the LazyItemScope of
     * the list item it fills.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ExpandableSection(title = "关于", icon = Icons.Default.Info) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Keyed on navController, so the lambda is rebuilt only when a different
                // controller is supplied.
                val openAbout = remember(navController) {
                    { navController.navigate(NavRoutes.About.route) }
                }
                // The version subtitle is a fixed string and is not read from the installed
                // package.
                SettingsItem(
                    icon = Icons.Default.Info,
                    title = "关于应用",
                    subtitle = "版本 1.1.2",
                    onClick = openAbout
                )
                // The 16 dp horizontal padding insets the divider from both edges of the column.
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
                val openDonate = remember(context) {
                    {
                        // startActivity throws ActivityNotFoundException if no installed app
                        // resolves the view intent, and nothing here catches it.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://donate.example/a/dev"))
                        )
                    }
                }
                SettingsItem(
                    icon = Icons.Default.Favorite,
                    title = "赞赏",
                    subtitle = "支持开发者",
                    onClick = openDonate
                )
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
                // Keyed on context, like the donate handler, so a new lambda is created only when
                // the context instance changes.
                val openGroup = remember(context) {
                    {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/q/group"))
                        )
                    }
                }
                SettingsItem(
                    icon = Icons.Default.Group,
                    title = "加入QQ群",
                    subtitle = "交流反馈",
                    onClick = openGroup
                )
            }
        }
    }
}
