/*
 * Renders the episodes section of a lazy-list item: a header with the total count, a scrolling row
 * of season chips, and one row per episode of the chosen season. The chosen season is held in
 * remembered state, and tapping a chip rewrites it, so the next recomposition recomputes that
 * season's episode count and absolute episode numbers. Every season shows avgEps episodes except
 * the last, which takes whatever part of totalEpisodes remains. Each row gets a remembered click
 * lambda that builds a play URL and passes it to detailContentPlay.
 */
package com.garvivex.app.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvivex.app.data.model.MovieDetail
import com.garvivex.app.ui.theme.borderSubtle
import com.garvivex.app.ui.theme.textMed

/** Episodes list item: season tabs and the episodes of the selected season. */
class DetailItemContent(
    private val totalSeasons: Int,
    private val totalEpisodes: Int,
    private val avgEps: Int,
    private val onSavePlayState: (String, Int) -> Unit,
    private val detail: MovieDetail,
    private val totalEpisodesForRes: Int,
    private val onPlayClick: (String) -> Unit,
    private val selectedResolution: Int?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Starts at season 1 and, with no keys, keeps its value across recompositions of this
        // item. It is never clamped to totalSeasons, so it stays 1 even when there are no seasons.
        val selectedSeason = remember { mutableStateOf(1) }
        with(scope) {
            Column(Modifier.fillMaxWidth()) {
                // ── Section header ────────────────────────────────────────────
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    Arrangement.SpaceBetween,
                    Alignment.CenterVertically,
                ) {
                    SectionHeader("Episodes")
                    // The count is hidden when totalEpisodes is zero or negative.
                    if (totalEpisodes > 0) {
                        Text(
                            "$totalEpisodes total",
                            color = textMed,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))

                // ── Season tabs ───────────────────────────────────────────────
                val seasonNums = (1..totalSeasons).toList()
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(bottom = 18.dp),
                ) {
                    // The click only writes state, and the episode list below reads that state and
                    // updates on recomposition.
                    items(seasonNums) { season ->
                        FilterChip(
                            selected = selectedSeason.value == season,
                            onClick = { selectedSeason.value = season },
                            label = { Text("Season $season") },
                        )
                    }
                }

                // ── Episode list ──────────────────────────────────────────────
                HorizontalDivider(color = borderSubtle, modifier = Modifier.padding(horizontal = 20.dp))

                // Only the last season uses the remainder. For example, with totalEpisodes 25,
                // avgEps 10 and totalSeasons 3, seasons 1 and 2 show 10 each and season 3 shows 25
                // - 2*10 = 5. With totalEpisodes 15, season 3 would get -5, which coerceAtLeast
                // raises to 1.
                val episodesThisSeason =
                    if (selectedSeason.value == totalSeasons && totalEpisodes > 0) {
                        (totalEpisodes - (selectedSeason.value - 1) * avgEps).coerceAtLeast(1)
                    } else {
                        // When totalEpisodes is 0, every season, the last one included, shows
                        // avgEps rows. If avgEps is 0 or below, the range 1..avgEps is empty and
                        // no rows appear.
                        avgEps
                    }
                (1..episodesThisSeason).forEachIndexed { index, ep ->
                    val epNumber = (selectedSeason.value - 1) * avgEps + ep
                    // epNumber counts across seasons: with avgEps 10, season 3 episode 2 gives 22.
                    // The keys include epNumber, so changing season or any play input builds a new
                    // lambda.
                    val playEpisode =
                        remember(
                            onSavePlayState,
                            detail,
                            totalEpisodesForRes,
                            onPlayClick,
                            selectedResolution,
                            epNumber,
                        ) {
                            {
                                // The URL uses the absolute epNumber and the season read when the
                                // lambda runs. totalEpisodesForRes, not totalEpisodes, is passed
                                // on as the total.
                                detailContentPlay(
                                    onSavePlayState = onSavePlayState,
                                    detail = detail,
                                    totalEpisodes = totalEpisodesForRes,
                                    onPlayClick = onPlayClick,
                                    playBaseUrl =
                                        detailContentPlayUrl(
                                            selectedResolution = selectedResolution,
                                            subjectId = detail.subjectId,
                                            season = selectedSeason.value,
                                            episode = epNumber,
                                        ),
                                )
                            }
                        }
                    // The row is labelled with the per-season number ep, while playback uses the
                    // absolute epNumber.
                    EpisodeRow(selectedSeason.value, ep, playEpisode)
                    // Draws dividers only between rows, with none after the last.
                    if (index < episodesThisSeason - 1) {
                        HorizontalDivider(
                            color = borderSubtle.copy(alpha = 0.6f),
                            modifier = Modifier.padding(horizontal = 20.dp),
                        )
                    }
                }
            }
        }
    }
}
