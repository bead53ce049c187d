package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppIcons

/**
 * Kumpulan lambda komponen Compose yang tidak membaca state apa pun
 * (konten tombol TaskDetailSheet dan label isian) agar
 * stabil untuk Compose dan cukup dibuat sekali.
 */
object `ComposableSingletons$TaskDetailSheetKt` {
    /**
     * This button shows only an icon, so its description string is the only label a screen reader
     * gets.
     */
    internal val `lambda$-196180907`: @Composable () -> Unit =
        { Icon(AppIcons.close, "Tutup Inspektor") }

    /**
     * The icon passes a null description because the Text beside it already names the action.
     * softWrap off and maxLines 1 keep each label on one line.
     */
    internal val `lambda$1600196994`: @Composable RowScope.() -> Unit =
        {
            Icon(AppIcons.verticalAlignTop, null, Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
            Text("Atas", softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        }

    internal val `lambda$1783843371`: @Composable RowScope.() -> Unit =
        {
            Icon(AppIcons.arrowUpward, null, Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
            Text("Naik", softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        }

    internal val `lambda$-1797926006`: @Composable RowScope.() -> Unit =
        {
            Icon(AppIcons.arrowDownward, null, Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
            Text("Turun", softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        }

    /**
     * This icon is 15.dp, one smaller than the 16.dp move icons.
     */
    internal val `lambda$-1008870367`: @Composable RowScope.() -> Unit =
        {
            Icon(AppIcons.checkCircle, null, Modifier.size(15.dp))
            Spacer(Modifier.width(4.dp))
            Text("Cek SHA-256", softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        }

    /**
     * The label tells users that entering 0 means no limit, which is maximum speed.
     */
    internal val `lambda$1862086748`: @Composable () -> Unit =
        {
            Text("Batas Kecepatan Tugas (KB/s, 0 = Maksimal)")
        }

    internal val `lambda$1396012235`: @Composable RowScope.() -> Unit =
        { Text("Simpan Opsi", softWrap = false, maxLines = 1) }

    /**
     * This button uses an 18.dp icon and the default text style, larger than the labelSmall move
     * buttons.
     */
    internal val `lambda$1822298633`: @Composable RowScope.() -> Unit =
        {
            Icon(AppIcons.delete, null, Modifier.size(18.dp))
            Spacer(Modifier.width(4.dp))
            Text("Hapus", softWrap = false, maxLines = 1)
        }
}
