/*
 * Builds the add-friend screen inside a LazyColumn. It adds one header item with the search field,
 * the user's own ID hint, a scan entry and a search status line. It then adds one row per search
 * result and a bottom spacer. Query text lives in the shared queryDelegate state. Searching,
 * results and adding go through AppViewModel.
 */
package com.drarevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevan.app.vm.AppViewModel

/**
 * Because it is a function of LazyListScope, an instance can be passed directly as LazyColumn
 * content; scanQr runs when the scan entry is tapped.
 */
internal class AddFriendListBuilder(
    private val vm: AppViewModel,
    private val scanQr: () -> Unit,
    private val queryDelegate: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            Spacer(Modifier.height(8.dp))
            // The field shows what addFriendQuery yields from queryDelegate, and edits and the
            // keyboard search key go through helpers that get both vm and queryDelegate.
            val query = addFriendQuery(queryDelegate)
            // 输入框按键盘「搜索」键发起搜索；查询为空时下方不显示任何结果提示
            OutlinedTextField(
                value = query,
                onValueChange = queryChangeAction(vm, queryDelegate),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("搜索 ID / 手机号 / 用户名") },
                leadingIcon = { Icon(Icons.Default.PersonAdd, null) },
                trailingIcon = searchFieldTrailingIcon(queryDelegate, vm),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = searchAction(vm, queryDelegate)),
                singleLine = true,
            )
            // Falls back to "-" when there is no self user or it has no publicId.
            val myId = vm.self?.publicId ?: "-"
            Text(
                "把你的 ID($myId)发给朋友,TA 就能加你",
                fontSize = 12.sp, color = Color.Gray,
                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
            )
            // 扫一扫（列表项入口）
            ListItem(
                headlineContent = { Text("扫一扫") },
                supportingContent = { Text("扫描好友的二维码") },
                leadingContent = { Icon(Icons.Default.QrCodeScanner, null) },
                trailingContent = {
                    Icon(Icons.Default.ChevronRight, null, tint = Color.Gray)
                },
                modifier = Modifier.clickable { scanQr() },
            )
            // 搜索结果状态提示
            if (addFriendQuery(queryDelegate).isNotBlank()) {
                // Searching is checked first, so the in-progress text wins even when
                // vm.searchResults is non-empty.
                if (vm.searching) {
                    Text(
                        "搜索中…", Modifier.padding(vertical = 8.dp),
                        color = Color.Gray,
                    )
                } else if (vm.searchResults.isEmpty()) {
                    // Reached only when the query is not blank, no search is running and there are
                    // no results.
                    Text(
                        "未找到用户「${addFriendQuery(queryDelegate)}」",
                        Modifier.padding(vertical = 8.dp),
                        color = Color.Gray,
                    )
                } else {
                    // For example, three results give the title 搜索结果(3).
                    SectionTitle("搜索结果(${vm.searchResults.size})")
                }
            }
        }
        // Rows come from vm.searchResults whatever the query holds; each key is "af" plus the user
        // id, and the lazy list rejects two rows with the same key. Adding sends publicId, or
        // username when publicId is null.
        lazyColumn.items(vm.searchResults, key = { "af" + it.id }) { u ->
            UserRow(u, trailing = {
                Button(
                    onClick = { vm.addFriend(u.publicId ?: u.username) },
                    contentPadding = PaddingValues(horizontal = 14.dp),
                ) { Text("添加") }
            })
        }
        lazyColumn.item { Spacer(Modifier.height(24.dp)) }
    }
}
