/*
 * Renders the episodes section of a detail screen inside a lazy-list item, with a header row
 * showing the episode count and then one row per episode separated by dividers. Tapping a row
 * calls detailContentPlay with the detail, totalEpisodesForRes and both callbacks, using that
 * episode's subjectId as playBaseUrl. Tapping download launches downloadEpisode with the context
 * read during composition, then shows a toast at once without waiting for the launched work.
 */
package com.garvivex.app.ui.detail

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garvivex.app.data.model.MovieDetail
import com.garvivex.app.ui.theme.borderSubtle
import com.garvivex.app.ui.theme.textMed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.EpisodesItem(
    detail: MovieDetail,
    totalEpisodesForRes: Int,
    onSavePlayState: (String, Int) -> Unit,
    onPlayClick: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(
                horizontal = 20.dp
            ),
        ) {
            SectionHeader("Episodes")
            // The weighted spacer takes the leftover width, which pushes the count text to the
            // row's right edge.
            Spacer(Modifier.weight(1f))
            // If episodes is null, this shows "0 total" and no rows follow.
            Text(
                "${detail.episodes?.size ?: 0} total",
                color = textMed,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(Modifier.height(12.dp))

        // ── Episode rows ──────────────────────────────────────────────────
        val context = LocalContext.current

        detail.episodes?.forEachIndexed { idx, episode ->
            UgEpisodeRow(
                ep = episode,
                onClick = {
                    detailContentPlay(
                        onSavePlayState = onSavePlayState,
                        detail = detail,
                        totalEpisodes = totalEpisodesForRes,
                        onPlayClick = onPlayClick,
                        playBaseUrl = episode.subjectId
                    )
                },
                onDownloadClick = {
                    // Downloads start in GlobalScope, on the main thread for the error toast, so
                    // they go on once this item leaves composition.
                    GlobalScope.launch(Dispatchers.Main) { downloadEpisode(context, episode) }
                    Toast.makeText(
                        context,
                        "Downloading \"${episode.title}\"…",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            )
            // Dividers go only between rows. With 3 episodes, indices 0 and 1 each get one, so
            // there are 2 dividers and none after the last row.
            if (idx < detail.episodes.size - 1) {
                HorizontalDivider(
                    modifier  = Modifier.padding(horizontal = 20.dp),
                    color     = borderSubtle.copy(alpha = 0.6f)
                )
            }
        }
    }
}
