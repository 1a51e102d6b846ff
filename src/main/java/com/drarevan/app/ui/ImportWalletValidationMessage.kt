package com.drarevan.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Hint below the import field: validation error when invalid, otherwise a storage notice.
@Composable
internal fun ImportWalletValidationMessage(
    valid: Boolean?,
    isMnemonic: Boolean,
) {
    // Only an explicit false shows the error; null (nothing checked yet) falls through to the
    // storage notice.
    if (valid == false) {
        Text(
            if (isMnemonic) "不是合法的助记词:词数需为 12 或 24 个,且每个单词都要在标准英文词表内、总体要通过校验和检查"
            else "不是合法的私钥:需要是 0x 开头 + 64 位十六进制字符,且不能全为 0"
        )
    } else {
        Text("私钥/助记词只会加密保存在本机,绝不会上传到服务器")
    }
}
