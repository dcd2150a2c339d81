/*
 * 兑换码：输入卡密提交兑换，下方显示服务端返回的结果或拒绝原因（空输入由 RedeemViewModel 拦下）。
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalsavio.app.ui.PrimaryButton
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

/**
 * The typed code lives only in this composable's remembered state, so it survives recomposition
 * but is not held by RedeemViewModel; the view model sees it only when the button is pressed.
 */
@Composable
fun RedeemScreen() {
    val vm: RedeemViewModel = viewModel()
    var code by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(Dimens.pagePadding), verticalArrangement = Arrangement.spacedBy(Dimens.space3)) {
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("兑换码") }, singleLine = true)
        // The text is passed exactly as typed, without trimming, and the button shows its loading
        // state while vm.submitting is true.
        PrimaryButton("立即兑换", { vm.redeem(code) }, loading = vm.submitting)
        // While message is null, nothing is drawn below the button.
        vm.message?.let { Text(it, style = AppType.body) }
    }
}
