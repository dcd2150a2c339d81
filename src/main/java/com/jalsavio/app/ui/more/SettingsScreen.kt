/*
 * Account settings from SettingsViewModel: the account's details read from the profile, and a
 * change-password form (current, new, confirmation) whose result or refusal shows as vm.message.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalsavio.app.ui.AppCard
import com.jalsavio.app.ui.LoadingBox
import com.jalsavio.app.ui.PrimaryButton
import com.jalsavio.app.ui.RowDivider
import com.jalsavio.app.ui.SectionTitle
import com.jalsavio.app.ui.SettingsGroup
import com.jalsavio.app.ui.SettingsRow
import com.jalsavio.app.ui.formatSizeKb
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

/**
 * The three password fields are plain remembered strings owned by this screen; SettingsViewModel
 * receives them only as arguments to changePassword, and nothing here clears them after a change.
 */
@Composable
fun SettingsScreen() {
    val vm: SettingsViewModel = viewModel()
    val current = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    // Scroll is applied before padding, so the page padding scrolls with the content instead of
    // staying fixed at the edges.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Dimens.pagePadding)) {
        SectionTitle("账号信息")
        val p = vm.profile
        // With no profile yet, a loading box shows only while vm.loading is true; if loading ends
        // without a profile, the section stays empty under its title.
        if (p == null) {
            if (vm.loading) LoadingBox(fillMaxSize = false)
        } else SettingsGroup {
            // Each row's click handler is empty, so the account details are read-only here.
            SettingsRow(Icons.Default.Person, "用户名", p.username) {}
            RowDivider()
            SettingsRow(Icons.Default.Badge, "昵称", p.name) {}
            RowDivider()
            SettingsRow(Icons.Default.Email, "邮箱", p.email) {}
            RowDivider()
            SettingsRow(Icons.Default.Group, "用户组", p.groupName) {}
            RowDivider()
            // Used and total capacity are both in kilobytes and go through the same formatter, one
            // on each side of the slash.
            SettingsRow(Icons.Default.Storage, "容量", "${formatSizeKb(p.sizeKb)} / ${formatSizeKb(p.capacityKb)}") {}
        }
        SectionTitle("修改密码")
        AppCard {
            // Pairing each label with its state lets one loop draw all three fields; the list
            // order sets the on-screen order, and the label text is what AccountPagesTest finds
            // each field by.
            listOf("原密码" to current, "新密码" to password, "确认新密码" to confirmation).forEach { (label, state) ->
                OutlinedTextField(
                    state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                )
            }
            // The message sits between the fields and the button and uses the primary colour,
            // whether it reports success or a refusal.
            vm.message?.let { Text(it, style = AppType.caption, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = Dimens.space2)) }
            Spacer(Modifier.height(Dimens.space3))
            // The three values are read through .value at click time, so the text typed last is
            // what gets sent.
            PrimaryButton("确认修改", { vm.changePassword(current.value, password.value, confirmation.value) }, loading = vm.saving)
        }
    }
}
