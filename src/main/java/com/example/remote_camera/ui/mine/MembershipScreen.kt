/*
 * Builds a membership purchase screen: a muted, looping video banner at the top, price cards
 * sorted from cheapest to dearest, a checkbox for accepting the terms, and a button that starts a
 * WeChat payment. MembershipScreen collects the ViewModel's StateFlows, chooses a default product,
 * and registers the payment-result callback once when it first enters composition. Every size is
 * picked from the available height inside BoxWithConstraints and handed down as booleans and Dp
 * values. A tap on the pay button runs local checks, then createOrder, then WeChatPayService.pay.
 * A successful result triggers checkPaymentStatus, which refreshes membership status and navigates
 * back.
 */
package com.example.remote_camera.ui.mine

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.remote_camera.R
import com.example.remote_camera.model.Product
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.WeChatPayService
import com.example.remote_camera.util.WeChatPaymentResult
import com.example.remote_camera.util.WebHelper
import com.example.remote_camera.viewmodel.MembershipViewModel
import kotlinx.coroutines.launch

/**
 * Screen entry point. It holds two pieces of local UI state, terms acceptance and the terms error
 * flag, and leaves product, loading, toast and user data to MembershipViewModel. onNavigateBack is
 * used both by the back button and after a confirmed payment.
 */
@Composable
fun MembershipScreen(
    modifier: Modifier = Modifier,
    viewModel: MembershipViewModel = viewModel(),
    onNavigateBack: () -> Unit = {}
) {
    // The same context is later used for string lookups inside click handlers and the payment
    // callback, and for starting the agreement activity.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    
    // 从 ViewModel 收集状态
    val products by viewModel.products.collectAsState()
    // Sorting ascending by amount puts the cheapest plan first, so it becomes the default choice
    // and the leftmost card. remember is keyed on the list, so the sort runs again only when the
    // ViewModel emits a new list.
    val productsSorted = remember(products) { products.sortedBy { it.amount } }
    val isLoadingProducts by viewModel.isLoadingProducts.collectAsState()
    val selectedProductId by viewModel.selectedProductId.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val toastMessage by viewModel.toastMessage.collectAsState()
    val userId by viewModel.userId.collectAsState()
    
    // 状态变量
    val termsErrorState = remember { mutableStateOf(false) }
    // The MutableState object is kept separately from this delegate because the state holder
    // itself, not its current value, is passed to resetTermsShake from the button handler.
    var termsError by termsErrorState
    // This is plain remembered state, not saved state, so the checkbox starts unchecked every time
    // the screen enters composition.
    var termsAccepted by remember { mutableStateOf(false) }
    
    // 初始化默认选择
    LaunchedEffect(productsSorted, isLoadingProducts, selectedProductId) {
        // A product is picked only when loading has finished, at least one product exists and
        // nothing is selected yet. Because of that, a user's later choice is never overwritten
        // when products are emitted again. An empty list leaves the selection empty.
        if (!isLoadingProducts && productsSorted.isNotEmpty() && selectedProductId.isEmpty()) {
            viewModel.selectProduct(productsSorted.first().productId)
        }
    }
    
    // 初始化微信支付
    LaunchedEffect(Unit) {
        // Keyed on Unit, so init and callback registration run once per entry into composition,
        // not on each recomposition.
        WeChatPayService.init(context)
        // The callback captures this composition's context, viewModel and onNavigateBack, which is
        // why it is tied to the screen's lifetime.
        WeChatPayService.setPaymentResultCallback { result: WeChatPaymentResult ->
            if (result.isSuccessful) {
                viewModel.showToast(context.getString(R.string.payment_success))
                // The lambda passed here runs only when checkPaymentStatus decides to call it.
                // Membership refresh and navigation therefore depend on that status check, not on
                // the WeChat success flag alone.
                viewModel.checkPaymentStatus {
                    AuthManager.refreshMembershipStatus()
                    onNavigateBack()
                }
            } else {
                // A failed or cancelled result is reported only through its message text; the
                // screen stays open so the user can try again.
                viewModel.showToast(result.message)
            }
        }
    }
    
    // 清理
    DisposableEffect(Unit) {
        // WeChatPayService.init registers a new receiver on every entry, so leaving the screen
        // drops this entry's callback and receiver.
        PaymentReceiverDisposable()
    }
    
    // 抖动动画
    val infiniteTransition = rememberInfiniteTransition(label = "shake")
    // The value moves from 0 to 1 over 500 ms and back again, forever. It runs even when no error
    // is shown; TermsAgreement ignores it unless termsError is true.
    val shakeOffset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(500),
            repeatMode = RepeatMode.Reverse
        ),
        label = "shake"
    )
    
    // BoxWithConstraints exposes maxHeight and maxWidth, and every responsive value below is
    // derived from them. Children are stacked in order, so the toast drawn last appears on top of
    // everything.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // 根据屏幕高度确定响应式参数
        val screenHeight = maxHeight
        // The thresholds nest: under 540 dp all three flags are true, and under 620 dp both medium
        // and large are true. That is why each when block tests the smallest bucket first.
        val isSmallScreen = screenHeight < 540.dp
        val isMediumScreen = screenHeight < 620.dp
        val isLargeScreen = screenHeight < 720.dp
        
        // Worked example: with a 600 dp height, small is false and medium is true, so the ratio is
        // 0.34 and the banner is 600 × 0.34 = 204 dp tall.
        val imageHeightRatio = when {
            isSmallScreen -> 0.28f
            isMediumScreen -> 0.34f
            isLargeScreen -> 0.38f
            else -> 0.46f
        }
        
        // The banner is capped at the screen width. On a 360 dp wide, 1200 dp tall window, 1200 ×
        // 0.46 = 552 dp is reduced to 360 dp.
        val imageHeightDp = minOf(maxHeight * imageHeightRatio, maxWidth)
        val worryFreeVerticalPadding = when {
            isSmallScreen -> 6.dp
            isMediumScreen -> 8.dp
            else -> 12.dp
        }
        // Card height shrinks with the screen so that the cards, info rows and the bottom button
        // still fit in the space left under the banner.
        val optionCardHeight = when {
            isSmallScreen -> 92.dp
            isMediumScreen -> 108.dp
            isLargeScreen -> 124.dp
            else -> 140.dp
        }
        // Used as the vertical gap between the option cards, the worry-free row and the payment
        // description.
        val containerPadding = when {
            isSmallScreen -> 4.dp
            isMediumScreen -> 6.dp
            isLargeScreen -> 10.dp
            else -> 16.dp
        }
        val smallPadding = when {
            isSmallScreen -> 2.dp
            isMediumScreen -> 4.dp
            else -> 8.dp
        }
        // Horizontal inset shared by the worry-free row, the description and the bottom button
        // area, so their edges line up.
        val contentSidePadding = when {
            isSmallScreen -> 12.dp
            isMediumScreen -> 16.dp
            else -> 24.dp
        }
        val containerSpacing = when {
            isSmallScreen -> 6.dp
            isMediumScreen -> 8.dp
            else -> 12.dp
        }
        // Only the small and medium buckets shrink the button; anything 620 dp and taller gets 50
        // dp and 16 sp text.
        val buttonHeightDp = when {
            isSmallScreen -> 40.dp
            isMediumScreen -> 44.dp
            else -> 50.dp
        }
        val buttonFontSize = when {
            isSmallScreen -> 13.sp
            isMediumScreen -> 14.sp
            else -> 16.sp
        }
        
        // 视频背景
        VideoBackground(
            modifier = Modifier
                .fillMaxWidth()
                .height(imageHeightDp)
                .align(Alignment.TopCenter)
        )
        
        // 返回按钮
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 48.dp, end = 16.dp)
                .align(Alignment.TopStart),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Drawn after the video in the Box, so it sits on top of the banner. The
            // half-transparent white circle keeps it visible against the footage.
            IconButton(
                onClick = onNavigateBack,
                modifier = Modifier
                    .size(40.dp)
                    .background(
                        color = Color.White.copy(alpha = 0.5f),
                        shape = CircleShape
                    )
            ) {
                membershipBackIcon()
            }
        }
        
        // 内容区域
        Column(
            modifier = Modifier.fillMaxSize().padding(top = imageHeightDp)
        ) {
            // The content column starts exactly at imageHeightDp, below the banner. SpaceBetween
            // pushes the scrolling-free info block to the top and the button area to the bottom of
            // whatever height remains.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth()
                    .background(
                        Color.White,
                        RoundedCornerShape(topStart = 24.dp,
                            topEnd = 24.dp))
                    .padding(top = containerSpacing),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // Holds everything except the pay button and terms row. It has no scroll, so the
                // height buckets above are what keep it from overflowing.
                Column(modifier = Modifier.fillMaxWidth()) {
                    // 价格选项卡片
                    MembershipOptions(
                        products = productsSorted,
                        isLoading = isLoadingProducts,
                        selectedProductId = selectedProductId,
                        cardHeight = optionCardHeight,
                        isLargeScreen = isLargeScreen,
                        isMediumScreen = isMediumScreen,
                        isSmallScreen = isSmallScreen,
                        onProductSelected = { productId -> viewModel.selectProduct(productId) }
                    )
                    
                    // containerPadding ranges from 4 dp to 16 dp depending on the height bucket.
                    Spacer(modifier = Modifier.height(containerPadding))
                    
                    // 放心购买
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = contentSidePadding)
                            .background(Color(0xFFF5F5F5), RoundedCornerShape(8.dp))
                            .padding(
                                horizontal = 12.dp,
                                vertical = worryFreeVerticalPadding
                            ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The small and medium branches both give 18 dp, so only screens 620 dp
                        // and taller get the 20 dp icon.
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(
                                if (isSmallScreen) 18.dp else if (isMediumScreen) 18.dp else 20.dp
                            ),
                            tint = Color(0xFF4DB6AC)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = stringResource(R.string.worry_free_purchase),
                            color = Color(0xFF4DB6AC),
                            fontSize = if (isSmallScreen) 11.sp else if (isMediumScreen) 12.sp else 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The weighted spacer pushes the cancel-anytime text to the right end of
                        // the row.
                        Spacer(modifier = Modifier.weight(1f))
                        Text(
                            text = stringResource(R.string.cancel_anytime),
                            color = Color.Gray,
                            fontSize = if (isSmallScreen) 10.sp else if (isMediumScreen) 11.sp else 12.sp
                        )
                    }
                    
                    Spacer(modifier = Modifier.height(containerPadding))
                    
                    // 支付说明
                    Text(
                        text = stringResource(R.string.payment_description),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = contentSidePadding),
                        color = Color.Gray,
                        fontSize = if (isSmallScreen) 10.sp else if (isMediumScreen) 11.sp else 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = if (isSmallScreen) 12.sp else if (isMediumScreen) 14.sp else 16.sp
                    )
                    
                    Spacer(modifier = Modifier.height(smallPadding))
                    
                    // 底部链接
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = stringResource(R.string.privacy_policy),
                            color = Color.Gray,
                            fontSize = if (isSmallScreen) 10.sp else if (isMediumScreen) 11.sp else 12.sp,
                            textDecoration = TextDecoration.Underline,
                            modifier = Modifier.clickable {
                                // The privacy and terms links are opened through WebHelper with
                                // URLs it supplies; the VIP agreement below uses its own intent
                                // instead.
                                WebHelper.openWebPage(context, WebHelper.getPrivacyPolicyUrl())
                            }
                        )
                        Text(
                            text = stringResource(R.string.separator_dot),
                            color = Color.Gray,
                            fontSize = if (isSmallScreen) 10.sp else if (isMediumScreen) 11.sp else 12.sp
                        )
                        Text(
                            text = stringResource(R.string.user_agreement),
                            color = Color.Gray,
                            fontSize = if (isSmallScreen) 10.sp else if (isMediumScreen) 11.sp else 12.sp,
                            textDecoration = TextDecoration.Underline,
                            modifier = Modifier.clickable {
                                // Same handling as the privacy link, but with the user-terms URL.
                                WebHelper.openWebPage(context, WebHelper.getUserTermsUrl())
                            }
                        )
                    }
                }
                
                // 底部固定区域
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(horizontal = contentSidePadding)
                        .padding(top = 0.dp, bottom = 4.dp)
                ) {
                    // 动态按钮文字
                    val selectedProduct = productsSorted.find { it.productId == selectedProductId }
                    // The label is rebuilt from the currently selected product. For example, a
                    // product with amount 12.5 yields the activate text followed by "¥ 12.50".
                    // When no product matches, which includes an empty selection, only the base
                    // text is shown.
                    val buttonText = if (selectedProduct != null) {
                        "${stringResource(R.string.activate_pro)} ¥ ${String.format("%.2f", selectedProduct.amount)}"
                    } else {
                        stringResource(R.string.activate_pro)
                    }
                    
                    // The checks run in a fixed order: terms, then login, then selection, then
                    // WeChat installed. Each failing check shows one toast and returns, so only
                    // the first problem is reported and no order is created.
                    Button(
                        onClick = {
                            if (!termsAccepted) {
                                // Setting the flag makes TermsAgreement apply the shake offset on
                                // the next recomposition.
                                termsError = true
                                viewModel.showToast(context.getString(R.string.please_agree_terms))
                                // Launched in the screen's coroutine scope, so it is cancelled if
                                // the screen leaves composition before it finishes.
                                coroutineScope.launch { resetTermsShake(termsErrorState) }
                                return@Button
                            }
                            
                            if (userId == null) {
                                // A null userId means no signed-in user; order creation is never
                                // attempted in that case.
                                viewModel.showToast(context.getString(R.string.please_login_first))
                                return@Button
                            }
                            
                            if (selectedProductId.isEmpty()) {
                                // The selection can still be empty when the product list is empty
                                // or has not finished loading.
                                viewModel.showToast(context.getString(R.string.please_select_product))
                                return@Button
                            }
                            
                            if (!WeChatPayService.isWeChatInstalled()) {
                                // Checked before any order is created, so no server order is made
                                // on a device without WeChat.
                                viewModel.showToast(context.getString(R.string.wechat_not_installed))
                                return@Button
                            }
                            
                            viewModel.createOrder { order ->
                                val success = WeChatPayService.pay(order)
                                // Only a false return from pay is handled here. The outcome of a
                                // payment that does start arrives later through the callback
                                // registered at setup.
                                if (!success) {
                                    viewModel.showToast(context.getString(R.string.payment_init_failed))
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(buttonHeightDp),
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Black
                        )
                    ) {
                        // While isLoading is true, a spinner replaces the label. The button stays
                        // enabled, so tapping it again runs the same checks again.
                        if (isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = Color.White
                            )
                        } else {
                            Text(
                                text = buttonText,
                                color = Color.White,
                                fontSize = buttonFontSize,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    
                    Spacer(modifier = Modifier.height(6.dp))
                    
                    // 协议同意
                    TermsAgreement(
                        checked = termsAccepted,
                        onAgreedChange = { termsAccepted = it },
                        onTermsClick = {
                            try {
                                // startActivity throws when no activity can handle the VIEW
                                // intent. The catch turns that into a toast instead of a crash.
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://membership.example/vip-agreement.html")
                                    )
                                )
                            } catch (e: Exception) {
                                // Any exception from the launch is reduced to the same generic
                                // cannot-open-link message.
                                viewModel.showToast(context.getString(R.string.cannot_open_link))
                            }
                        },
                        termsError = termsError,
                        shakeOffset = shakeOffset,
                        isSmallScreen = isMediumScreen
                    )
                }
            }
        }
        
        // Toast 消息显示（通过 ViewModel）
        toastMessage?.let { message ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The overlay stays visible for as long as toastMessage is non-null. Hiding it is
                // up to the ViewModel, since nothing in this composable clears it.
                Box(
                    modifier = Modifier
                        .background(
                            Color.Black.copy(alpha = 0.85f),
                            RoundedCornerShape(8.dp)
                        )
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                ) {
                    Text(
                        text = message,
                        color = Color.White,
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}

@Composable
fun VideoBackground(modifier: Modifier = Modifier) {
    // The context is captured by the remember block below and by the view factory.
    val context = LocalContext.current
    
    // 创建ExoPlayer实例
    val exoPlayer = remember {
        // remember has no keys, so one player is built per entry into composition and reused
        // across recompositions.
        ExoPlayer.Builder(context)
            .build()
            .apply {
                // The clip is read from the app's assets through the android_asset file URI path.
                val assetUri = Uri.parse("file:///android_asset/vid/camfusion_vip_video_zh.mp4")
                setMediaItem(MediaItem.fromUri(assetUri))
                // REPEAT_MODE_ONE replays the single item endlessly. Because playWhenReady is set,
                // playback starts as soon as prepare finishes buffering.
                repeatMode = Player.REPEAT_MODE_ONE // 循环播放
                playWhenReady = true
                prepare()
                // Volume is set to zero so the banner never plays sound.
                volume = 0f // 静音
            }
    }
    
    // The disposable that VideoPlayerDisposable returns runs when VideoBackground leaves
    // composition, paired with the player built above.
    DisposableEffect(Unit) {
        VideoPlayerDisposable(exoPlayer)
    }
    
    // 使用XML布局中的PlayerView
    AndroidView(
        factory = { ctx ->
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.view_membership_video_player, null, false)
            val playerView = view as PlayerView
            playerView.player = exoPlayer
            playerView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            playerView
        },
        modifier = modifier
    )
}

/**
 * Renders a spinner while products load, or else one equal-width card per product in a single row.
 * Selection state comes from the caller, and clicks are passed back only as product IDs.
 */
@Composable
fun MembershipOptions(
    products: List<Product>,
    isLoading: Boolean,
    selectedProductId: String,
    cardHeight: Dp,
    isLargeScreen: Boolean,
    isMediumScreen: Boolean,
    isSmallScreen: Boolean,
    onProductSelected: (String) -> Unit
) {
    // The spinner box uses cardHeight so the layout below does not jump once the cards appear.
    if (isLoading) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(cardHeight),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = Color.Black)
        }
        // The early return skips the row entirely while loading, so no stale cards are drawn.
        return
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = if (isMediumScreen) 12.dp else 16.dp),
        horizontalArrangement = Arrangement.spacedBy(if (isMediumScreen) 6.dp else 12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each card gets weight 1f, so the cards split the width evenly; with three products on a
        // 360 dp screen each gets about a third, minus padding and gaps. The gap and padding use
        // isMediumScreen, which is also true on small screens.
        products.forEach { product ->
            val isSelected = selectedProductId == product.productId
            // The click lambda captures this product's ID; the card does not change selection
            // itself.
            ProductOptionCard(
                product = product,
                selected = isSelected,
                modifier = Modifier.weight(1f),
                cardHeight = cardHeight,
                isLargeScreen = isLargeScreen,
                isMediumScreen = isMediumScreen,
                isSmallScreen = isSmallScreen,
                onClick = { onProductSelected(product.productId) }
            )
        }
    }
}

/**
 * Shows one plan as a card: the period label, the full price, and a pill with either a per-week
 * price or a multi-device note. The black border marks the selected card.
 */
@Composable
fun ProductOptionCard(
    product: Product,
    selected: Boolean,
    modifier: Modifier = Modifier,
    cardHeight: Dp,
    isLargeScreen: Boolean,
    isMediumScreen: Boolean,
    isSmallScreen: Boolean,
    onClick: () -> Unit
) {
    // Unselected cards draw a zero-width transparent border, so the card's size stays the same
    // whether it is selected or not.
    val borderColor = if (selected) Color.Black else Color.Transparent
    val borderWidth = if (selected) 2.dp else 0.dp
    // Maps the numeric product type to a label; unknown types get the default plan text.
    val planPeriod = getPlanPeriod(product.productType)
    
    // 计算每周价格
    val weeklyPrice = when (product.productType) {
        // Type 1 is treated as already weekly, so the pill repeats the full amount, for example
        // "¥6.00/" followed by the weekly label.
        1 -> "¥${String.format("%.2f", product.amount)}/${stringResource(R.string.period_weekly)}" // 周畅享版
        // Type 2 is spread over 52 weeks: 198.00 / 52 ≈ 3.8077, formatted as "¥3.81/" followed by
        // the weekly label.
        2 -> "¥${String.format("%.2f", product.amount / 52)}/${stringResource(R.string.period_weekly)}" // 年卡
        // Type 3 and every other type, including type 4, show the multi-device note instead of a
        // per-week price.
        3 -> stringResource(R.string.multi_device_share) // 终身版
        else -> stringResource(R.string.multi_device_share)
    }
    
    // clickable is applied to the whole card, so any tap inside it selects the product.
    Card(
        modifier = modifier
            .height(cardHeight)
            .clickable(onClick = onClick)
            .border(
                width = borderWidth,
                color = borderColor,
                shape = RoundedCornerShape(8.dp)
            ),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFFF9F9F9)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = if (isMediumScreen) 4.dp else 6.dp,
                    vertical = if (isSmallScreen) 6.dp else if (isMediumScreen) 8.dp else 12.dp
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
                // maxLines = 1 keeps long period labels from pushing the price row down in the
                // fixed-height card.
                Text(
                text = planPeriod,
                color = Color.Black,
                fontSize = if (isSmallScreen) 11.sp else if (isMediumScreen) 12.sp else 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
            // 价格
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Bottom
            ) {
                // The currency symbol is set smaller and padded at the bottom so it sits on the
                // baseline next to the larger amount.
                Text(
                    text = "¥",
                    modifier = Modifier.padding(bottom = if (isMediumScreen) 2.dp else 3.dp),
                    color = Color.Black,
                    fontSize = if (isSmallScreen) 9.sp else if (isMediumScreen) 10.sp else 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.width(if (isMediumScreen) 1.dp else 2.dp))
                // The full price is always shown with two decimals, whatever the product type.
                Text(
                    text = String.format("%.2f", product.amount),
                    color = Color.Black,
                    fontSize = if (isSmallScreen) 14.sp else if (isMediumScreen) 16.sp else if (isLargeScreen) 18.sp else 20.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
            // RoundedCornerShape(100) means 100 percent corners, which gives the pill its fully
            // rounded ends.
            Box(
                modifier = Modifier
                    .background(Color(0xFFFFE4E1), RoundedCornerShape(100))
                    .padding(horizontal = if (isMediumScreen) 5.dp else 8.dp, vertical = 2.dp)
            ) {
                Text(
                    text = weeklyPrice,
                    color = Color(0xFFFF416C),
                    fontSize = if (isSmallScreen) 7.sp else if (isMediumScreen) 8.sp else 10.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
fun getPlanPeriod(productType: Int): String {
    // Types 1 to 4 have their own labels; any other value, including 0 or negative, falls to
    // plan_default.
    return when (productType) {
        1 -> stringResource(R.string.period_weekly)
        2 -> stringResource(R.string.period_yearly)
        3 -> stringResource(R.string.period_lifetime)
        4 -> stringResource(R.string.period_monthly)
        else -> stringResource(R.string.plan_default)
    }
}

/**
 * The terms checkbox row. Its checked state is fully controlled by the caller, and the row shakes
 * sideways while termsError is true. The caller passes isMediumScreen as isSmallScreen, so the
 * compact sizes apply to every screen under 620 dp.
 */
@Composable
fun TermsAgreement(
    checked: Boolean,
    onAgreedChange: (Boolean) -> Unit,
    onTermsClick: () -> Unit,
    termsError: Boolean,
    shakeOffset: Float,
    isSmallScreen: Boolean = false
) {
    // 抖动效果
    val offsetX = if (termsError) {
        // With t = shakeOffset: at t = 1/6 the offset is 10 × (1/6) × sin(π/2) ≈ 1.67 dp, at t =
        // 0.5 it is 5 × sin(1.5π) = −5 dp, and at t = 1 it returns to 0. The amplitude therefore
        // grows as the animation value rises.
        10 * shakeOffset * kotlin.math.sin(3 * shakeOffset * Math.PI).toFloat()
    } else {
        0f
    }
    
    // offset is applied before fillMaxWidth, so the whole row shifts visually without changing how
    // much space it takes in the layout.
    Row(
        modifier = Modifier
            .offset(x = offsetX.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onCheckedChange goes straight to the caller's setter. Checking the box does not clear
        // termsError here.
        Checkbox(
            checked = checked,
            onCheckedChange = onAgreedChange,
            modifier = Modifier
                .size(if (isSmallScreen) 40.dp else 48.dp),
            colors = CheckboxDefaults.colors(
                checkedColor = Color.Black,
                uncheckedColor = Color.Gray
            )
        )
        Spacer(modifier = Modifier.width(if (isSmallScreen) 2.dp else 4.dp))
        Text(
            text = stringResource(R.string.read_and_agree),
            color = Color.Gray,
            fontSize = if (isSmallScreen) 10.sp else 11.sp
        )
        // Only this underlined text is clickable for opening the agreement; the preceding
        // read-and-agree text is not.
        Text(
            text = stringResource(R.string.vip_service_agreement),
            color = Color.Black,
            fontSize = if (isSmallScreen) 10.sp else 11.sp,
            textDecoration = TextDecoration.Underline,
            modifier = Modifier.clickable(onClick = onTermsClick)
        )
    }
}
