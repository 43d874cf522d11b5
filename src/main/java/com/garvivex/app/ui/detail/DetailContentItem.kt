/*
 * Builds the body of a title's detail screen as one lazy-list item. It stacks genre chips, the
 * title, a metadata row, Play and Download buttons, and then a row for choosing either a quality
 * or a source. State comes in two ways: plain values such as selectedResolution are fixed for the
 * life of the instance, while the two MutableState fields belong to the caller and are read and
 * written here. The source row writes selectedIdIndex, and the Play button reads it when tapped,
 * so the id it plays follows the latest source choice. Resolution changes leave through
 * onSelectResolution, and the chip highlight follows only the selectedResolution value passed in.
 */
package com.garvivex.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvivex.app.data.model.MovieDetail
import com.garvivex.app.data.model.ResolutionRow
import com.garvivex.app.ui.theme.accentGold
import com.garvivex.app.ui.theme.accentPrimary
import com.garvivex.app.ui.theme.bgCard
import com.garvivex.app.ui.theme.bgDeep
import com.garvivex.app.ui.theme.borderVis
import com.garvivex.app.ui.theme.textHigh
import com.garvivex.app.ui.theme.textMed

/**
 * Holds every input as a constructor value and draws them through invoke. Writes to
 * selectedIdIndex and showDownloadSheet change state that the caller owns and may observe.
 */
class DetailContentItem(
    private val detail: MovieDetail,
    private val resolutions: List<ResolutionRow>,
    private val selectedResolution: Int?,
    private val onSelectResolution: (Int) -> Unit,
    private val allIds: List<String>,
    private val isSeries: Boolean,
    private val onSavePlayState: (String, Int) -> Unit,
    private val totalEpisodesForRes: Int,
    private val onPlayClick: (String) -> Unit,
    private val selectedIdIndex: MutableState<Int>,
    private val showDownloadSheet: MutableState<Boolean>,
    private val qualityLabels: Map<String, String>
) {
        /**
         * Being an operator, invoke lets a caller write instance(scope) inside a lazy item block,
         * so the object can be called like a composable function.
         */
        @Composable
        operator fun invoke(scope: LazyItemScope) {
                    // Each section sits in this one Column with 20dp side padding, in a fixed
                    // top-to-bottom order.
                    Column(
                        modifier = Modifier.padding(horizontal = 20.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
        
                        // ── Genre chips ────────────────────────────────────
                        if (!detail.genre.isNullOrEmpty()) {
                            // This row is drawn only when genre is neither null nor empty.
                            Row(
                                modifier = Modifier.padding(bottom = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // The genre is a comma-separated string, and at most three pieces
                                // are shown, each trimmed. For example, "Action, Drama, Thriller,
                                // Crime" gives the chips Action, Drama and Thriller.
                                detail.genre.split(",").take(3).forEach { g ->
                                    val label = g.trim()
                                    // Each chip uses the accent colour at 12% alpha for its fill
                                    // and 25% for its border, with full accent text.
                                    Text(
                                        text     = label,
                                        modifier = Modifier
                                            .background(accentPrimary.copy(alpha = 0.12f), RoundedCornerShape(4.dp))
                                            .border(1.dp, accentPrimary.copy(alpha = 0.25f), RoundedCornerShape(4.dp))
                                            .padding(horizontal = 9.dp, vertical = 4.dp),
                                        color    = accentPrimary,
                                        style    = MaterialTheme.typography.labelMedium,
                                    )
                                }
                            }
                        }
        
                        // ── Title ──────────────────────────────────────────
                        Text(
                            text  = detail.title,
                            color = textHigh,
                            style = MaterialTheme.typography.displaySmall,
                        )
        
                        // Fixed 10dp gap between the title and the metadata row.
                        Spacer(Modifier.height(10.dp))
        
                        // ── Metadata row ───────────────────────────────────
                        Row(
                            modifier = Modifier.padding(bottom = 18.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Each metadata item is added only when its value is present. The
                            // star, rating value and " IMDB" suffix are grouped in a nested Row so
                            // they stay together.
                            if (!detail.imdbRatingValue.isNullOrEmpty()) {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                    Icon(Icons.Default.Star, null, Modifier.size(14.dp), accentGold)
                                    Spacer(Modifier.width(4.dp))
                                    Text(detail.imdbRatingValue, color = accentGold, style = MaterialTheme.typography.labelLarge)
                                    Text(" IMDB", color = textMed, style = MaterialTheme.typography.labelSmall)
                                }
                                // MetaDot is called after the rating and after the year but not
                                // after the content rating. The seasons entry places its own call
                                // before its text.
                                MetaDot()
                            }
                            if (!detail.releaseDate.isNullOrEmpty()) {
                                // Only the first four characters of the release date are shown;
                                // for example "2019-05-24" becomes "2019". A shorter string is
                                // shown whole.
                                Text(detail.releaseDate.take(4), color = textMed, style = MaterialTheme.typography.bodyMedium)
                                MetaDot()
                            }
                            if (!detail.contentRating.isNullOrEmpty()) {
                                // The content rating is drawn as a small bordered badge on the
                                // card colour rather than as plain text.
                                Text(
                                    detail.contentRating,
                                    modifier = Modifier
                                        .background(bgCard, RoundedCornerShape(4.dp))
                                        .border(1.dp, borderVis, RoundedCornerShape(4.dp))
                                        .padding(horizontal = 7.dp, vertical = 3.dp),
                                    color = textMed, style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            // Seasons appear only for series whose seNum is above zero, and a null
                            // seNum counts as 0. For example, seNum = 3 shows "3 Seasons".
                            if (isSeries && (detail.seNum ?: 0) > 0) {
                                MetaDot(); Text("${detail.seNum} Seasons", color = textMed, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
        
                        // ── Play + Download ──────────────────────────────
                        Row(
                            modifier              = Modifier.padding(bottom = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            /* Play button */
                            Row(
                                modifier = Modifier
                                    .background(textHigh, RoundedCornerShape(4.dp))
                                    .clip(RoundedCornerShape(4.dp))
                                    .clickable {
                                        // The values are read when the click happens, not when the
                                        // button is drawn, so the current selectedIdIndex picks
                                        // the id from allIds. That id and selectedResolution go to
                                        // detailContentPlayUrl, and its result is passed to
                                        // detailContentPlay along with the save and play
                                        // callbacks.
                                        detailContentPlay(
                                            onSavePlayState,
                                            detail,
                                            totalEpisodesForRes,
                                            onPlayClick,
                                            detailContentPlayUrl(selectedResolution, allIds[selectedIdIndex.value])
                                        )
                                    }
                                    .padding(horizontal = 28.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
                            ) {
                                // The Play button uses dark content on a light fill, the reverse
                                // of the outlined Download button beside it.
                                Icon(Icons.Default.PlayArrow, "Play", Modifier.size(18.dp), bgDeep)
                                Spacer(Modifier.width(7.dp))
                                Text("Play", color = bgDeep, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                            }
        
                            // Tapping Download only sets showDownloadSheet to true; nothing in
                            // this class sets it back to false.
                            Row(
                                modifier = Modifier
                                    .border(1.5.dp, borderVis, RoundedCornerShape(4.dp))
                                    .clip(RoundedCornerShape(4.dp))
                                    .clickable { showDownloadSheet.value = true }
                                    .padding(horizontal = 24.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
                            ) {
                                Icon(Icons.Default.Download, "Download", Modifier.size(18.dp), textHigh)
                                Spacer(Modifier.width(7.dp))
                                Text("Download", color = textHigh, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
        
                        // ── Quality labels ──────────────────────────────────
                        if (resolutions.isNotEmpty()) {
                            // When resolutions exist, the quality row is shown and the source row
                            // below is skipped, even if allIds holds several entries.
                            Text(
                                "Quality",
                                color = textMed,
                                style = MaterialTheme.typography.labelLarge,
                                modifier = Modifier.padding(bottom = 10.dp)
                            )
                            LazyRow(
                                modifier = Modifier.padding(bottom = 22.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // A chip is selected when its resolution equals
                                // selectedResolution. A null selection matches no chip, so none is
                                // highlighted.
                                items(resolutions) { r ->
                                    val selected = r.resolution == selectedResolution
                                    // The thresholds are checked from highest to lowest, so the
                                    // first match wins and a value between two steps takes the
                                    // lower label. For example, 1600 gives "2K", 900 gives "720p"
                                    // and 360 gives "360p".
                                    val qText = when {
                                        r.resolution >= 2160               -> "4K"
                                        r.resolution >= 1440               -> "2K"
                                        r.resolution >= 1080              -> "1080p"
                                        r.resolution >= 720               -> "720p"
                                        r.resolution >= 480               -> "480p"
                                        else                          -> "${r.resolution}p"
                                    }
        
                                    // Tapping a chip reports its resolution through
                                    // onSelectResolution. The highlight moves only once the caller
                                    // supplies a new selectedResolution to a new instance.
                                    Text(
                                        text     = qText,
                                        modifier = Modifier
                                            .background(if (selected) accentPrimary else bgCard, RoundedCornerShape(4.dp))
                                            .border(1.dp, if (selected) accentPrimary else borderVis, RoundedCornerShape(4.dp))
                                            .clip(RoundedCornerShape(4.dp))
                                            .clickable { onSelectResolution(r.resolution) }
                                            .padding(horizontal = 14.dp, vertical = 8.dp),
                                        color = if (selected) bgDeep else textMed,
                                        style = MaterialTheme.typography.labelLarge,
                                    )
                                }
                            }
                        } else if (allIds.size > 1) {
                            // Fallback: If no resolutions are parsed, show a source selection row
                            Text(
                                "Select Source",
                                color = textMed,
                                style = MaterialTheme.typography.labelLarge,
                                modifier = Modifier.padding(bottom = 10.dp)
                            )
                            // This row appears only when there are no resolutions and more than
                            // one id, so a single id shows no chooser. It is a plain Row, so
                            // unlike the quality LazyRow it does not scroll.
                            Row(
                                modifier = Modifier.padding(bottom = 22.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                allIds.forEachIndexed { index, urlToken ->
                                    val selected = selectedIdIndex.value == index
                                    // The label is looked up in qualityLabels by the id token. If
                                    // there is no entry, a one-based name is used, so index 1
                                    // becomes "Source 2".
                                    val qLabel = qualityLabels[urlToken] ?: "Source ${index + 1}"
                                    
                                    // A tap writes the index into the shared selectedIdIndex. That
                                    // both moves this highlight and changes which id the Play
                                    // button passes on.
                                    Text(
                                        text     = qLabel,
                                        modifier = Modifier
                                            .background(if (selected) accentPrimary else bgCard, RoundedCornerShape(4.dp))
                                            .border(1.dp, if (selected) accentPrimary else borderVis, RoundedCornerShape(4.dp))
                                            .clip(RoundedCornerShape(4.dp))
                                            .clickable { selectedIdIndex.value = index }
                                            .padding(horizontal = 14.dp, vertical = 8.dp),
                                        color = if (selected) bgDeep else textMed,
                                        style = MaterialTheme.typography.labelLarge,
                                    )
                                }
                            }
                        }
                    }
        }
}
