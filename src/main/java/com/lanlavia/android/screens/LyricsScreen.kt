/*
 * Builds a full-screen lyrics view for the song playing in PlayerViewModel. The song and playback
 * position are collected from StateFlows, and LyricsRepository is asked for lyrics whenever the
 * song id changes. The highlighted line is the last one whose time has been reached. A debounced
 * effect scrolls the LazyColumn to centre that line and sets isAutoScrolling during its own
 * scrolls, so isUserScrolling reflects only manual drags and flings. The layers are a blurred
 * album cover, a gradient scrim, LyricsTopBar, then a loading, error or lyrics body. LyricLineItem
 * draws a single row whose scale, alpha, colour, padding and distance-based blur animate when it
 * becomes or stops being current.
 */
package com.lanlavia.android.screens

import android.app.Activity
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanlavia.android.components.AlbumCoverImage
import com.lanlavia.android.data.preferences.LyricsPreferences
import com.lanlavia.android.data.repository.LyricsRepository
import com.lanlavia.android.viewmodel.PlayerViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LyricsScreen(
    onDismiss: () -> Unit,
    playerViewModel: PlayerViewModel = viewModel()
) {
    val context = LocalContext.current
    // remember keeps one LyricsPreferences for as long as this screen stays in composition. The
    // initial value of true means blur is treated as on until the preference flow first emits.
    val lyricsPreferences = remember { LyricsPreferences(context) }
    // This is kept as a State object rather than delegated, so it is passed on as State to the row
    // content below.
    val blurEnabled = lyricsPreferences.blurEnabled.collectAsState(initial = true)
    
    val currentSong by playerViewModel.currentSong.collectAsState()
    // Every position update recomposes this function and recomputes currentLineIndex.
    val currentPosition by playerViewModel.currentPosition.collectAsState()
    
    // 根据当前主题判断是否为深色背景
    val isDarkBackground = MaterialTheme.colorScheme.background.luminance() < 0.5f
    
    // 控制状态栏图标颜色
    val view = LocalView.current
    // SideEffect runs after every successful composition, so the status bar icons follow theme
    // changes. A background with luminance 0.5 or more gets dark icons, and a darker one gets
    // light icons.
    SideEffect {
        // The safe cast yields null when the view's context is not an Activity, and then the
        // status bar is left unchanged.
        val window = (view.context as? Activity)?.window
        if (window != null) {
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !isDarkBackground
        }
    }
    
    // Lyrics fetching
    val repository = remember { LyricsRepository() }
    var lyrics by remember { mutableStateOf<List<LyricLine>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    
    // Keyed on the song id alone, so a new id cancels any fetch still running and starts another.
    // Old lyrics stay in state during the fetch, but isLoading hides them. A null song returns
    // before touching state, keeping whatever was shown last.
    LaunchedEffect(currentSong?.id) {
        if (currentSong == null) return@LaunchedEffect
        isLoading = true
        errorMessage = null
        // currentSong is a delegated property, so the null check above cannot smart-cast it. It is
        // read once more into a local that is used for the request.
        val song = currentSong ?: return@LaunchedEffect
        // Success replaces the lyrics. Failure clears them and shows the error's message, or the
        // default text when the message is null.
        repository.getLyrics(song.platform, song.id).fold(
            onSuccess = { lyric ->
                lyrics = lyric
                isLoading = false
            },
            onFailure = { error ->
                errorMessage = error.message ?: "获取歌词失败"
                lyrics = emptyList()
                isLoading = false
            }
        )
    }
    
    // 当前行索引计算 - 支持最后一行
    val currentLineIndex = remember(currentPosition, lyrics) {
        // For ascending times 0, 5000 and 9000 with a position of 7000, indexOfLast returns 1.
        // Before the first line's time, or with no lyrics, it returns -1, and coercing that to 0
        // highlights the first line.
        lyrics.indexOfLast { lyric -> lyric.time <= currentPosition }.coerceAtLeast(0)
    }
    
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    
    // 跟踪上一次滚动的行，用于检测变化
    var lastScrolledLine by remember { mutableStateOf(-1) }
    
    // 标记是否是程序触发的滚动
    var isAutoScrolling by remember { mutableStateOf(false) }
    
    // 检测用户是否主动滚动
    val isUserScrolling = remember {
        // derivedStateOf makes readers recompose only when the combined boolean flips. It is true
        // only while the list scrolls and the scroll has not been flagged as automatic.
        derivedStateOf {
            listState.isScrollInProgress && !isAutoScrolling
        }
    }
    
    // 带防抖的自动滚动 - 延迟 100ms 执行以平滑快速播放时的滚动
    LaunchedEffect(currentLineIndex) {
        // currentLineIndex is already coerced to 0 or more, so the empty check is what stops this
        // effect here. Because the key is only the index, new lyrics whose current index equals
        // the old one do not restart the effect.
        if (currentLineIndex < 0 || lyrics.isEmpty()) return@LaunchedEffect
        
        // 如果当前行没有变化，不执行滚动
        if (currentLineIndex == lastScrolledLine) return@LaunchedEffect
        
        // 防抖延迟：等待 100ms，如果期间 position 又变了，currentLineIndex 也会变，这个协程就会被取消
        delay(100)
        
        // 延迟后再次确认当前行没有变化（这里再次计算一次 index，确保它是稳定的）
        val latestIndex = lyrics.indexOfLast { lyric -> lyric.time <= currentPosition }.coerceAtLeast(0)
        // currentPosition and lyrics are State-backed, so reading them after the delay gives their
        // latest values. A position that has moved to another line by now skips this scroll.
        if (currentLineIndex != latestIndex) return@LaunchedEffect
        
        // The scroll runs in the screen's coroutine scope, not the effect's scope. A started
        // scroll therefore survives the effect restarting for the next line, although a newer
        // scroll on listState cancels the running animation.
        coroutineScope.launch {
            isAutoScrolling = true
            
            try {
                val layoutInfo = listState.layoutInfo
                val visibleItems = layoutInfo.visibleItemsInfo
                // The viewport height is in pixels and is 0 before the list is first laid out, for
                // example while the loading or error body is shown.
                val viewportHeight = layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset
                
                if (viewportHeight <= 0) {
                    // lastScrolledLine is left unchanged here, so the next index change tries
                    // again. The finally block below still runs after this return.
                    isAutoScrolling = false
                    return@launch
                }
                
                // Only visible items carry a measured size. A target that has not been laid out
                // falls back to a fifth of the viewport.
                val targetItem = visibleItems.find { it.index == currentLineIndex }
                
                // 计算偏移量让 item 居中
                // 如果 targetItem 存在，使用它的高度；否则使用估算值
                // 负值表示向下移动视口（item 显示在更下方）
                val itemHeight = targetItem?.size ?: (viewportHeight / 5) // 估算平均高度
                // With a 2000 px viewport and a 120 px item, the offset is -1000 + 60 = -940. This
                // puts the item's top 940 px below the viewport start, so its centre sits at the
                // viewport centre. With no measured item, the estimate of 400 px gives -800.
                val scrollOffset = -(viewportHeight / 2) + (itemHeight / 2)
                
                // The call suspends until the animation ends. If it is cancelled, lastScrolledLine
                // is not updated and the finally block runs.
                listState.animateScrollToItem(currentLineIndex, scrollOffset)
                
                // 更新标记
                lastScrolledLine = currentLineIndex
            } finally {
                // 延迟恢复状态，避免闪烁
                delay(200)
                // Holding the flag for 200 ms after the animation keeps the scroll's settling
                // frames counted as automatic, so isUserScrolling does not briefly turn true.
                isAutoScrolling = false
            }
        }
    }
    
    // Children draw in order: theme background, blurred cover, gradient scrim, then the content
    // column. The status bar inset keeps the content below the status bar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.statusBars)
    ) {
        // 模糊背景封面
        if (currentSong?.pic != null) {
            // The cover is heavily blurred and drawn at 20% opacity, so only its colours show
            // through. It is drawn only when the song has a picture URL.
            AlbumCoverImage(
                imageUrl = currentSong?.pic,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .blur(100.dp)
                    .alpha(0.2f),
                contentScale = ContentScale.Crop
            )
        }
        
        // 顶部和底部渐变遮罩
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            MaterialTheme.colorScheme.background.copy(alpha = 0.9f),
                            Color.Transparent,
                            Color.Transparent,
                            Color.Transparent,
                            MaterialTheme.colorScheme.background.copy(alpha = 0.9f)
                        )
                    )
                )
        )
        
        // The top bar keeps its own height, and the chosen body fills the rest of the height.
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // 顶部控制栏
            LyricsTopBar(
                songName = currentSong?.name ?: "未知歌曲",
                artistName = currentSong?.artist ?: "未知歌手",
                onDismiss = onDismiss
            )
            
            // Loading takes precedence over an error, and an error over the list. An empty lyrics
            // list without an error shows nothing below the top bar.
            if (isLoading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        CircularProgressIndicator()
                        Text(
                            text = "加载歌词中...",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            } else if (errorMessage != null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.MusicNote,
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                        )
                        Text(
                            text = errorMessage ?: "暂无歌词",
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.titleLarge
                        )
                        Text(
                            text = "享受纯净的音乐吧 ♪",
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            } else {
                // 使用 LazyColumn 提供性能和平滑滚动
                if (lyrics.isNotEmpty()) {
                    // The 120 dp top and 400 dp bottom content padding give the first and last
                    // lines room to scroll up to the centring offset.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(
                            top = 120.dp,
                            bottom = 400.dp  // 提供更多底部空间使当前行更靠上
                        ),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        flingBehavior = ScrollableDefaults.flingBehavior()
                    ) {
                        // blurEnabled and isUserScrolling are passed as State objects, not values.
                        val itemContent = LyricsScreenItemContent(lyrics, currentLineIndex, playerViewModel, isUserScrolling, blurEnabled)
                        items(count = lyrics.size, contentType = LyricsScreenItemsContentType(lyrics)) { index ->
                            itemContent(this, index, currentComposer, 0)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun LyricsTopBar(
    songName: String,
    artistName: String,
    onDismiss: () -> Unit
) {
    // The transparent Surface lets the cover and scrim show behind the bar. Both texts use
    // maxLines = 1 with the default overflow, so long names are clipped.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color.Transparent
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 12.dp)
        ) {
            // 拖拽指示器
            Box(
                modifier = Modifier
                    .width(40.dp)
                    .height(5.dp)
                    .clip(RoundedCornerShape(50))
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f))
                    .align(Alignment.CenterHorizontally)
            )
            
            Spacer(modifier = Modifier.height(12.dp))
            
            // 歌曲信息
            Text(
                text = songName,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            
            Text(
                text = artistName,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1
            )
        }
    }
}

/**
 * Draws one lyric row and an optional translation. Only blur depends on distance; the other
 * effects depend on isCurrent alone.
 */
@Composable
fun LyricLineItem(
    text: String,
    translation: String? = null,
    isCurrent: Boolean,
    distance: Int,
    isScrolling: Boolean,
    blurEnabled: Boolean,
    onClick: () -> Unit
) {
    // 获取屏幕宽度（dp）
    val configuration = LocalConfiguration.current
    // screenWidthDp comes from the current Configuration, so it changes on rotation.
    val screenWidth = configuration.screenWidthDp.dp
    // 两侧水平 padding 总和
    val horizontalPadding = 64.dp
    // The 64 dp is 24 dp of outer padding plus 8 dp of inner padding on each side. On a 411 dp
    // screen, maxWidth = 347 / 1.08 ≈ 321 dp, which grows back to 347 dp at full scale.
    val scaleFactor = 1.08f
    // 考虑最大放大系数，防止放大后溢出屏幕
    val maxWidth = (screenWidth - horizontalPadding) / scaleFactor

    // 当前行高亮效果
    val scale by animateFloatAsState(
        targetValue = if (isCurrent) scaleFactor else 0.75f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = 200f
        ),
        label = "scale"
    )
    
    // Other lines shrink to 0.75 scale and 0.4 alpha. Both springs use stiffness 200 without
    // bounce, so the current and previous lines cross-fade smoothly.
    val alpha by animateFloatAsState(
        targetValue = if (isCurrent) 1.0f else 0.4f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = 200f
        ),
        label = "alpha"
    )
    
    // Font weight is not animated and switches at once when isCurrent changes.
    val fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal
    
    // The colour change takes a fixed 600 ms tween rather than a spring.
    val textColor by animateColorAsState(
        targetValue = if (isCurrent) MaterialTheme.colorScheme.primary
                     else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        animationSpec = tween(600),
        label = "textColor"
    )
    
    // This spring is much stiffer at 1500, so the 6 dp to 8 dp padding change settles faster than
    // the scale.
    val padding by animateDpAsState(
        targetValue = if (isCurrent) 8.dp else 6.dp,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = 1500f
        ),
        label = "verticalPadding"
    )
    
    // 模糊效果（根据距离递增，基于 blurEnabled 设置）
    val blur = if (blurEnabled && !isScrolling && !isCurrent) {
        // 0, 1 and 2 map to the same number of dp. Any other value, including negatives, gets 3
        // dp, so the cap is never below the chosen value.
        when (distance) {
            0 -> 0.dp
            1 -> 1.dp
            2 -> 2.dp
            else -> 3.dp
        }.coerceAtMost(3.dp)
    } else {
        // The current line, any row while the user scrolls, and all rows when the preference is
        // off get no blur.
        0.dp
    }
    
    // A 300 ms tween fades the blur in and out instead of jumping when scrolling starts or stops.
    val blurValue by animateDpAsState(
        targetValue = blur,
        animationSpec = tween(300),
        label = "blurRadius"
    )

    // Modifier order matters. The outer 24 dp padding lies outside the clickable area, while alpha
    // and blur cover the whole row. clip comes before clickable, so the click indication is
    // rounded.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .alpha(alpha)
            .then(
                if (blurValue > 0.dp) {
                    // The blur modifier is left out entirely at 0 dp. Modifier.blur has no visual
                    // effect on Android versions below 12.
                    Modifier.blur(blurValue)
                } else Modifier
            )
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // graphicsLayer scaling does not change the measured size, so neighbouring rows keep their
        // positions while the current line grows.
        Column(
            modifier = Modifier
                .padding(vertical = padding)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    // Scaling about the left-centre point keeps the text's start edge fixed, so
                    // scaled lines stay left-aligned.
                    transformOrigin = TransformOrigin(0f, 0.5f)
                },
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // A line height of 33.6 sp is 24 sp × 1.4.
            Text(
                text = text,
                fontSize = 24.sp,
                fontWeight = fontWeight,
                color = textColor,
                textAlign = TextAlign.Start,
                lineHeight = 33.6.sp,
                modifier = Modifier.width(maxWidth)
            )
            
            if (translation != null) {
                // 19.2 sp is 0.8 of the main text size. Color.copy(alpha = 0.7f) replaces the
                // alpha instead of multiplying it, so the translation colour has alpha 0.7 on
                // every row. The row's own alpha still applies on top of that.
                Text(
                    text = translation,
                    fontSize = 19.2.sp,
                    fontWeight = FontWeight.Normal,
                    color = textColor.copy(alpha = 0.7f),
                    textAlign = TextAlign.Start,
                    lineHeight = 26.88.sp, // 保持 1.4 的比例
                    modifier = Modifier.width(maxWidth)
                )
            }
        }
    }
}
