/*
 * Runs a membership purchase: creating the view model loads the product list, the UI picks a
 * product id, createOrder asks APIService for an order for the logged-in user and keeps it, and
 * checkPaymentStatus queries the status of that kept order. So selectProduct must come before
 * createOrder, and createOrder must succeed before checkPaymentStatus does anything. The UI reads
 * loading flags, products, the order and toast text as read-only state flows. Every failure path
 * goes through showToast, which clears its message after two seconds.
 */
package com.example.remote_camera.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.remote_camera.R
import com.example.remote_camera.model.Order
import com.example.remote_camera.model.Product
import com.example.remote_camera.util.APIService
import com.example.remote_camera.util.AuthManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MembershipViewModel(application: Application) : AndroidViewModel(application) {

    // 所有会员商品
    private val _products = MutableStateFlow<List<Product>>(emptyList())
    val products: StateFlow<List<Product>> = _products.asStateFlow()

    // 加载商品状态
    private val _isLoadingProducts = MutableStateFlow(true)
    /**
     * Starts as true because init launches fetchProducts at once.
     */
    val isLoadingProducts: StateFlow<Boolean> = _isLoadingProducts.asStateFlow()

    // 选中的商品ID
    private val _selectedProductId = MutableStateFlow("")
    val selectedProductId: StateFlow<String> = _selectedProductId.asStateFlow()

    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Toast消息
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    // 当前订单
    private val _currentOrder = MutableStateFlow<Order?>(null)
    val currentOrder: StateFlow<Order?> = _currentOrder.asStateFlow()

    // 用户ID
    val userId = AuthManager.userId

    init {
        fetchProducts()
    }

    // 获取商品列表
    fun fetchProducts() {
        viewModelScope.launch {
            _isLoadingProducts.value = true
            val result = APIService.fetchProducts()
            if (result.success && result.data != null) {
                _products.value = result.data
            } else {
                // On failure the current product list is kept, and the server message is preferred
                // over the localized fallback.
                showToast(result.message ?: getApplication<Application>().getString(R.string.load_failed))
            }
            _isLoadingProducts.value = false
        }
    }

    // 选择商品
    fun selectProduct(productId: String) {
        _selectedProductId.value = productId
    }

    // 创建订单
    fun createOrder(onSuccess: (Order) -> Unit) {
        // The return leaves createOrder before any coroutine starts, so isLoading never changes on
        // this path.
        val userId = userId.value ?: run {
            showToast(getApplication<Application>().getString(R.string.please_login_first))
            return
        }
        val productId = _selectedProductId.value
        if (productId.isEmpty()) {
            showToast(getApplication<Application>().getString(R.string.please_select_product))
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            val result = APIService.createOrder(
                userId = userId,
                productId = productId,
                payChannel = "wechat"
            )

            if (result.success && result.data != null) {
                // The order is stored before onSuccess runs, so a payment check started from the
                // callback can find it.
                _currentOrder.value = result.data
                onSuccess(result.data)
            } else {
                showToast(result.message ?: getApplication<Application>().getString(R.string.create_order_failed))
            }
            _isLoading.value = false
        }
    }

    // 检查支付状态
    fun checkPaymentStatus(onSuccess: () -> Unit) {
        // With no stored order this returns silently, with no toast and no loading change.
        val order = _currentOrder.value ?: return

        viewModelScope.launch {
            _isLoading.value = true
            val result = APIService.getOrderStatus(order.orderNo)
            if (result.success && result.data != null) {
                val data = result.data as Map<String, Any>
                // The status may come as a number or a string: 1.0 becomes 1, "1" becomes 1, and
                // "x" or a missing key becomes 0. Only 1 counts as paid.
                val payStatus = when (val status = data["pay_status"]) {
                    is Number -> status.toInt()
                    is String -> status.toIntOrNull() ?: 0
                    else -> 0
                }
                if (payStatus == 1) {
                    // Membership is refreshed before onSuccess, so the callback runs after the
                    // refresh has been started.
                    AuthManager.refreshMembershipStatus()
                    onSuccess()
                } else {
                    showToast(getApplication<Application>().getString(R.string.payment_not_completed))
                }
            } else {
                showToast(result.message ?: getApplication<Application>().getString(R.string.check_payment_failed))
            }
            _isLoading.value = false
        }
    }

    // 显示Toast消息
    fun showToast(message: String) {
        _toastMessage.value = message
        // Each call starts its own timer, and any timer clears whatever message is current when it
        // fires.
        viewModelScope.launch {
            delay(2000)
            _toastMessage.value = null
        }
    }
}
