package com.example.remote_camera.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.core.content.ContextCompat

/**
 * 运行时权限管理器
 * 使用 Activity Result API 请求权限
 */
object PermissionManager {
    
    /**
     * 检查权限是否已授予
     */
    fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * 创建权限请求 Effect Composable
     * 使用 LaunchedEffect 确保在 Composition 完成后启动权限请求
     * 
     * @param permission 权限名
     * @param onPermissionGranted 权限授予回调
     * @param onPermissionDenied 权限拒绝回调
     */
    @Composable
    fun RequestPermissionEffect(
        permission: String,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    ) {
        // The launcher is remembered across recompositions. Its callback gets a single granted or
        // denied result per request.
        val launcher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                onPermissionGranted()
            } else {
                onPermissionDenied()
            }
        }
        
        // Launched once per permission, not on every recomposition, so a result that changes the
        // caller's state does not bring the system dialog back.
        LaunchedEffect(permission) {
            launcher.launch(permission)
        }
    }
}
