package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppIcons
import com.example.ui.theme.amberPulse
import com.example.ui.theme.coralError
import com.example.ui.theme.electricCyan
import com.example.ui.theme.emeraldNeon

// Shared Compose lambdas used by DownloadsScreen.
internal object `ComposableSingletons$DownloadsScreenKt` {
  /**
   * Each value wraps a lambda that captures nothing. It is built once when this object initializes
   * and then reused on every recomposition instead of being allocated again. The false flag means
   * no captured values are tracked. The first number is the group key for that lambda and must
   * stay distinct from every other key in this object.
   */
  internal val `lambda$820788258`: @Composable () -> Unit = composableLambdaInstance(
     820788258, false) @Composable { Text(
        text = "Cari nama file atau GID…"
     ) } as @Composable () -> Unit

  /**
   * With a null content description, screen readers skip this icon.
   */
  internal val `lambda$_1879845405`: @Composable () -> Unit = composableLambdaInstance(
     -1879845405, false) @Composable { Icon(
        imageVector = AppIcons.search,
        contentDescription = null
     ) } as @Composable () -> Unit

  /**
   * Unlike the search icon, this one is announced to screen readers as "Bersihkan".
   */
  internal val `lambda$_180198500`: @Composable () -> Unit = composableLambdaInstance(
     -180198500, false) @Composable { Icon(
        imageVector = AppIcons.clear,
        contentDescription = "Bersihkan"
     ) } as @Composable () -> Unit

  /**
   * RowScope is received only to fit a row-shaped content slot and is never used. The icon has no
   * description because the label beside it already names the action. Content width is 18dp icon +
   * 8dp gap + label width.
   */
  internal val `lambda$_2056320893`: @Composable RowScope.() -> Unit = composableLambdaInstance(
     -2056320893, false) @Composable { _: RowScope ->
        Icon(
           imageVector = AppIcons.add,
           contentDescription = null,
           modifier = Modifier.size(18.dp)
        )
        Spacer(
           modifier = Modifier.width(8.dp)
        )
        // maxLines = 1 keeps the label from wrapping inside the row.
        Text(
           text = "Tambah Tugas",
           fontWeight = FontWeight.Bold,
           maxLines = 1,
           style = MaterialTheme.typography.labelLarge
        )
     } as @Composable RowScope.() -> Unit

  /**
   * This item has no content, only 80dp of empty height, so it adds that much space to the list
   * wherever it is placed.
   */
  internal val `lambda$1922764958`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
     1922764958, false) @Composable { _: LazyItemScope ->
        Spacer(
           modifier = Modifier.height(80.dp)
        )
     } as @Composable LazyItemScope.() -> Unit

  internal val `lambda$_1186750007`: @Composable () -> Unit = composableLambdaInstance(
     -1186750007, false) @Composable { Icon(
        imageVector = AppIcons.moreVert,
        contentDescription = "Detail Tugas",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
     ) } as @Composable () -> Unit

  /**
   * The text is fixed, so the path it shows is part of the string and not read from storage.
   * Padding adds 20dp to the width and 16dp to the height around the text.
   */
  internal val `lambda$_87461644`: @Composable () -> Unit = composableLambdaInstance(
     -87461644, false) @Composable { Text(
        text = "✓ Pindah ke HP Selesai · Tersimpan di /sdcard/Download",
        color = emeraldNeon,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(
           horizontal = 10.dp,
           vertical = 8.dp
        )
     ) } as @Composable () -> Unit

  internal val `lambda$_1695717892`: @Composable () -> Unit = composableLambdaInstance(
     -1695717892, false) @Composable { Text(
        text = "File tersimpan di server sesuai dir aria2.conf (ambil via FTP/SCP)",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(
           horizontal = 10.dp,
           vertical = 8.dp
        )
     ) } as @Composable () -> Unit

  /**
   * The icon tint and label color use one theme color so the pair reads as a single control;
   * change both together. Content width is 15dp icon + 5dp gap + label width.
   */
  internal val `lambda$994802788`: @Composable RowScope.() -> Unit = composableLambdaInstance(
     994802788, false) @Composable { _: RowScope ->
        Icon(
           imageVector = AppIcons.pause,
           contentDescription = "Jeda",
           modifier = Modifier.size(15.dp),
           tint = amberPulse
        )
        Spacer(
           modifier = Modifier.width(5.dp)
        )
        Text(
           text = "Jeda",
           color = amberPulse,
           fontWeight = FontWeight.Bold,
           maxLines = 1,
           style = MaterialTheme.typography.labelMedium
        )
     } as @Composable RowScope.() -> Unit

  /**
   * This has the same content as the lambda at 161 but is a separate instance with its own key, so
   * editing one leaves the other unchanged.
   */
  internal val `lambda$_1494785843`: @Composable RowScope.() -> Unit = composableLambdaInstance(
     -1494785843, false) @Composable { _: RowScope ->
        Icon(
           imageVector = AppIcons.close,
           contentDescription = "Batal",
           modifier = Modifier.size(15.dp),
           tint = coralError
        )
        Spacer(
           modifier = Modifier.width(5.dp)
        )
        Text(
           text = "Batal",
           color = coralError,
           fontWeight = FontWeight.Bold,
           maxLines = 1,
           style = MaterialTheme.typography.labelMedium
        )
     } as @Composable RowScope.() -> Unit

  internal val `lambda$1111424091`: @Composable RowScope.() -> Unit = composableLambdaInstance(
     1111424091, false) @Composable { _: RowScope ->
        Icon(
           imageVector = AppIcons.playArrow,
           contentDescription = "Lanjutkan",
           modifier = Modifier.size(15.dp),
           tint = emeraldNeon
        )
        Spacer(
           modifier = Modifier.width(5.dp)
        )
        Text(
           text = "Lanjutkan",
           color = emeraldNeon,
           fontWeight = FontWeight.Bold,
           maxLines = 1,
           style = MaterialTheme.typography.labelMedium
        )
     } as @Composable RowScope.() -> Unit

  internal val `lambda$913533572`: @Composable RowScope.() -> Unit = composableLambdaInstance(
     913533572, false) @Composable { _: RowScope ->
        Icon(
           imageVector = AppIcons.close,
           contentDescription = "Batal",
           modifier = Modifier.size(15.dp),
           tint = coralError
        )
        Spacer(
           modifier = Modifier.width(5.dp)
        )
        Text(
           text = "Batal",
           color = coralError,
           fontWeight = FontWeight.Bold,
           maxLines = 1,
           style = MaterialTheme.typography.labelMedium
        )
     } as @Composable RowScope.() -> Unit

  /**
   * This is the small variant, with a 14dp icon, 4dp gap and labelSmall, versus 15dp, 5dp and
   * labelMedium in the Jeda, Batal and Lanjutkan buttons.
   */
  internal val `lambda$2072661537`: @Composable RowScope.() -> Unit = composableLambdaInstance(
     2072661537, false) @Composable { _: RowScope ->
        Icon(
           imageVector = AppIcons.cloudDownload,
           contentDescription = "Pindah ke HP",
           modifier = Modifier.size(14.dp),
           tint = electricCyan
        )
        Spacer(
           modifier = Modifier.width(4.dp)
        )
        Text(
           text = "Pindah ke HP",
           color = electricCyan,
           fontWeight = FontWeight.Bold,
           maxLines = 1,
           style = MaterialTheme.typography.labelSmall
        )
     } as @Composable RowScope.() -> Unit

  internal val `lambda$_600974070`: @Composable RowScope.() -> Unit = composableLambdaInstance(
     -600974070, false) @Composable { _: RowScope ->
        Icon(
           imageVector = AppIcons.folder,
           contentDescription = "File Browser",
           modifier = Modifier.size(14.dp),
           tint = emeraldNeon
        )
        Spacer(
           modifier = Modifier.width(4.dp)
        )
        Text(
           text = "File Browser",
           color = emeraldNeon,
           fontWeight = FontWeight.Bold,
           maxLines = 1,
           style = MaterialTheme.typography.labelSmall
        )
     } as @Composable RowScope.() -> Unit

  /**
   * This content is an icon alone, so "Hapus" is the only label screen readers get. Dropping the
   * description would leave the control unnamed.
   */
  internal val `lambda$_549930455`: @Composable RowScope.() -> Unit = composableLambdaInstance(
     -549930455, false) @Composable { _: RowScope ->
        Icon(
           imageVector = AppIcons.delete,
           contentDescription = "Hapus",
           modifier = Modifier.size(16.dp),
           tint = coralError
        )
     } as @Composable RowScope.() -> Unit

  /**
   * The 16dp icon and 6dp gap sit between the small and medium variants.
   */
  internal val `lambda$1318335352`: @Composable RowScope.() -> Unit = composableLambdaInstance(
     1318335352, false) @Composable { _: RowScope ->
        Icon(
           imageVector = AppIcons.delete,
           contentDescription = "Hapus Riwayat",
           modifier = Modifier.size(16.dp),
           tint = coralError
        )
        Spacer(
           modifier = Modifier.width(6.dp)
        )
        Text(
           text = "Hapus dari Daftar",
           color = coralError,
           fontWeight = FontWeight.Bold,
           maxLines = 1,
           style = MaterialTheme.typography.labelMedium
        )
     } as @Composable RowScope.() -> Unit

  internal val `lambda$653844189`: @Composable RowScope.() -> Unit = composableLambdaInstance(
     653844189, false) @Composable { _: RowScope ->
        Icon(
           imageVector = AppIcons.playArrow,
           contentDescription = "Ulangi",
           modifier = Modifier.size(14.dp),
           tint = electricCyan
        )
        Spacer(
           modifier = Modifier.width(4.dp)
        )
        Text(
           text = "Ulangi",
           color = electricCyan,
           fontWeight = FontWeight.Bold,
           maxLines = 1,
           style = MaterialTheme.typography.labelSmall
        )
     } as @Composable RowScope.() -> Unit

  /**
   * This uses the same icon and label as the lambda at 181, but is tinted emeraldNeon instead of
   * electricCyan and has its own key.
   */
  internal val `lambda$1843871586`: @Composable RowScope.() -> Unit = composableLambdaInstance(
     1843871586, false) @Composable { _: RowScope ->
        Icon(
           imageVector = AppIcons.cloudDownload,
           contentDescription = "Pindah ke HP",
           modifier = Modifier.size(14.dp),
           tint = emeraldNeon
        )
        Spacer(
           modifier = Modifier.width(4.dp)
        )
        Text(
           text = "Pindah ke HP",
           color = emeraldNeon,
           fontWeight = FontWeight.Bold,
           maxLines = 1,
           style = MaterialTheme.typography.labelSmall
        )
     } as @Composable RowScope.() -> Unit
}
