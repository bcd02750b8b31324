/*
 * Builds the About screen as a vertically scrolling list of seven fixed sections, from the app
 * header down to the feedback section.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AboutScreenContent(paddingValues: PaddingValues) {
    // The scaffold padding is applied first, then 16dp on each side; contentPadding adds 16dp
    // above the first item and below the last, and spacedBy puts 16dp between neighbouring items.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Each call resolves to that object's invoke operator. The item order here is the
        // on-screen order.
        item { AppHeaderItem() }
        item { AboutIntroItem() }
        item { AboutMusicItem() }
        item { AboutPlaybackItem() }
        item { AboutDataItem() }
        item { AboutTechItem() }
        item { AboutFeedbackItem() }
    }
}
