/*
 * Lists the downloads tab from two sources: the live activeDownloads map from CineDownloadManager,
 * and the files found in the download folder. Folder files whose names are keys of the active map
 * belong to running downloads and are left out. The file list is rebuilt whenever the map changes
 * or refresh is bumped after a delete. Pause, resume and cancel go back to CineDownloadManager by
 * file name.
 */
package com.garvivex.app.ui.downloads

import android.content.Context
import android.os.Environment
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garvivex.app.download.ActiveDownload
import com.garvivex.app.download.CineDownloadManager
import com.garvivex.app.download.DownloadStatus
import com.garvivex.app.ui.theme.accentPrimary
import com.garvivex.app.ui.theme.accentRed
import com.garvivex.app.ui.theme.bgCard
import com.garvivex.app.ui.theme.bgChip
import com.garvivex.app.ui.theme.bgDeep
import com.garvivex.app.ui.theme.textHigh
import com.garvivex.app.ui.theme.textLow
import com.garvivex.app.ui.theme.textMed

/**
 * 1_048_576 bytes is 1 MiB. For example, 1_572_864 becomes "1.5 MB" with the default locale's
 * decimal sign, and 5000 becomes "4 KB" because of integer division.
 */
private fun sizeText(b: Long) = if (b >= 1_048_576) "%.1f MB".format(b / 1_048_576.0) else "${b / 1024} KB"

/** Downloads tab: running downloads (pause, resume, cancel), then finished files (play, delete). */
@Composable
fun DownloadsScreen(onPlay: (DownloadItem) -> Unit) {
    val context = LocalContext.current
    // Every map update recomposes the screen and, through the remember key, rebuilds the file
    // list.
    val active by CineDownloadManager.activeDownloads.collectAsState()
    var refresh by remember { mutableIntStateOf(0) }
    // Finished files: CineDownloadManager's folder, less the files still in activeDownloads.
    val files = remember(active, refresh) {
        // Poster URLs are stored under each file's absolute path; a missing entry gives null, and
        // AsyncImage then shows only the chip background.
        val prefs = context.getSharedPreferences("download_posters", Context.MODE_PRIVATE)
        // When external storage is unavailable, getExternalFilesDir returns null and the folder
        // falls back to filesDir/Movies; either way the files sit in the "PicaMovies" subfolder.
        val dir = (context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: context.filesDir.resolve("Movies")).resolve("PicaMovies")
        // A missing folder gives null from listFiles(), which orEmpty() turns into no rows;
        // subfolders are skipped and the newest files come first.
        dir.listFiles().orEmpty().filter { it.isFile && it.name !in active }
            .sortedByDescending { it.lastModified() }
            .map { DownloadItem(it, it.nameWithoutExtension, it.length(), prefs.getString(it.absolutePath, null)) }
    }
    Column(
        Modifier.fillMaxSize().background(bgDeep).verticalScroll(rememberScrollState())
            .padding(WindowInsets.statusBars.asPaddingValues()).padding(16.dp).padding(bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Downloads", color = textHigh, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The empty message appears only when there are neither running downloads nor files.
        if (active.isEmpty() && files.isEmpty()) Text("No downloads yet", color = textMed)
        // Running downloads are listed above finished files, in the map's order.
        active.values.forEach { ActiveRow(it) }
        files.forEach { item ->
            Row(
                Modifier.fillMaxWidth().background(bgCard, RoundedCornerShape(8.dp)).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AsyncImage(
                    model = item.posterUrl, contentDescription = "Poster",
                    modifier = Modifier.size(48.dp, 68.dp).background(bgChip), contentScale = ContentScale.Crop,
                )
                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    Text(item.title, color = textHigh, fontWeight = FontWeight.SemiBold)
                    Text(sizeText(item.sizeBytes), color = textMed, fontSize = 12.sp)
                }
                TextButton(onClick = { onPlay(item) }) { Text("Play", color = accentPrimary) }
                // Bumping refresh re-runs the remember block, so the deleted file's row disappears
                // on the next read of the folder.
                TextButton(onClick = { item.file.delete(); refresh++ }) { Text("Delete", color = accentRed) }
            }
        }
    }
}

@Composable
private fun ActiveRow(d: ActiveDownload) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().background(bgCard, RoundedCornerShape(8.dp)).padding(12.dp)) {
        Text(d.title, color = textHigh, fontWeight = FontWeight.SemiBold)
        Text(d.fileName, color = textLow, fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        LinearProgressIndicator(progress = { d.progress }, Modifier.fillMaxWidth(), color = accentPrimary, trackColor = bgChip)
        Spacer(Modifier.height(6.dp))
        // The enum name becomes a label, so DOWNLOADING shows as "Downloading".
        val status = d.status.name.lowercase().replaceFirstChar { it.uppercase() }
        // A progress of 0.42 shows as "42%", since toInt() truncates.
        Text(
            "$status · ${(d.progress * 100).toInt()}% · ${sizeText(d.downloadedBytes)} / ${sizeText(d.totalBytes)}",
            color = textMed, fontSize = 12.sp,
        )
        Row {
            // Pause is offered only while downloading; every other status shows Resume, which
            // needs a context.
            if (d.status == DownloadStatus.DOWNLOADING)
                TextButton(onClick = { CineDownloadManager.pause(d.fileName) }) { Text("Pause", color = accentPrimary) }
            else
                TextButton(onClick = { CineDownloadManager.resume(context, d.fileName) }) { Text("Resume", color = accentPrimary) }
            // Cancel is available in every status.
            TextButton(onClick = { CineDownloadManager.cancelAndRemove(d.fileName) }) { Text("Cancel", color = accentRed) }
        }
    }
}
