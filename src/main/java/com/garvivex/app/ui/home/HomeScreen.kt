/*
 * Builds the home feed from HomeViewModel: a search bar, the curated sections, and an endless grid
 * below them. Every poster opens the detail route with detailArgs(), and a section header with a
 * tabId opens its category in Search. The grid grows through loadMoreInfinity(), which is
 * triggered from the list's last item whenever that item is composed or the feed size changes.
 * Loading, error and section state come from separate flows that are read together on each
 * recomposition.
 */
package com.garvivex.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.garvivex.app.data.model.Movie
import com.garvivex.app.data.model.SectionData
import com.garvivex.app.ui.theme.accentPrimary
import com.garvivex.app.ui.theme.accentRed
import com.garvivex.app.ui.theme.bgCard
import com.garvivex.app.ui.theme.bgDeep
import com.garvivex.app.ui.theme.bgSurface
import com.garvivex.app.ui.theme.textHigh
import com.garvivex.app.ui.theme.textMed

/** The detail route's arguments: the subjectId, plus "?altIds=a|b" when the movie has alternate ids. */
fun Movie.detailArgs(): String {
    // Gson may leave alternateIds null.
    val alt: List<String>? = alternateIds
    // For example, subjectId "42" with alternateIds ["7", "9"] gives "42?altIds=7|9", and an empty
    // or null list gives "42".
    return if (alt.isNullOrEmpty()) subjectId else subjectId + "?altIds=" + alt.joinToString("|")
}

/** A clickable poster card: the cover and the title below it. */
@Composable
fun PosterCard(movie: Movie, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clipping comes before background and clickable, so the card colour and ripple keep the
    // rounded corners.
    Column(modifier.clip(RoundedCornerShape(8.dp)).background(bgCard).clickable(onClick = onClick)) {
        // The 2:3 box holds its place while the cover loads, and a null URL leaves only the
        // surface colour.
        AsyncImage(
            model = movie.cover?.url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(bgSurface)
        )
        // Long titles stop at two lines with an ellipsis, so cards in a row stay close in height.
        Text(
            movie.title, color = textHigh, style = MaterialTheme.typography.bodySmall,
            maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(6.dp)
        )
    }
}

@Composable
fun HomeScreen(
    onDetailClick: (String) -> Unit,
    onSearchClick: () -> Unit,
    onGenreClick: (Int, String?) -> Unit,
    viewModel: HomeViewModel = viewModel()
) {
    val sections by viewModel.sections.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val feed by viewModel.infinityFeed.collectAsState()
    // Keyed on Unit, so data loads once when the screen enters composition; Retry calls the same
    // method again.
    LaunchedEffect(Unit) { viewModel.loadHomeData() }

    LazyColumn(
        Modifier.fillMaxSize().background(bgDeep).statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            // Search action
            Row(
                Modifier.padding(12.dp).fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(bgSurface)
                    .clickable(onClick = onSearchClick).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Search, contentDescription = null, tint = textMed)
                Text("Search movies & series", color = textMed, modifier = Modifier.padding(start = 8.dp))
            }
        }
        // The spinner appears only while nothing is shown yet; a reload with sections already
        // present keeps them and shows no spinner.
        if (isLoading && sections.isEmpty()) item {
            CircularProgressIndicator(Modifier.padding(24.dp), color = accentPrimary)
        }
        // The error and Retry show above any sections already loaded, not in place of them.
        error?.let { msg ->
            item {
                Column(Modifier.padding(16.dp)) {
                    Text(msg, color = accentRed)
                    Button(
                        onClick = { viewModel.loadHomeData() },
                        colors = ButtonDefaults.buttonColors(containerColor = accentPrimary)
                    ) { Text("Retry") }
                }
            }
        }
        // The first section is the hero, with a larger title and 200 dp cards instead of 120 dp.
        sections.forEachIndexed { i, section ->
            item { SectionRow(section, hero = i == 0, onDetailClick, onGenreClick) }
        }
        if (feed.isNotEmpty()) item {
            Text("More to Explore", color = textHigh, style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 12.dp))
        }
        // The endless feed, three cards a row
        items(feed.chunked(3)) { row ->
            Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { m -> PosterCard(m, Modifier.weight(1f)) { onDetailClick(m.detailArgs()) } }
                // Spacers fill the gaps in a short last row, so with 7 feed items the third row
                // holds one card at a third of the width, not stretched across.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // The list's end came into view: fetch the next page
        item { LaunchedEffect(feed.size) { viewModel.loadMoreInfinity() } }
    }
}

@Composable
private fun SectionRow(
    section: SectionData,
    hero: Boolean,
    onDetailClick: (String) -> Unit,
    onGenreClick: (Int, String?) -> Unit
) {
    Column {
        // With a tabId the header opens the section's category in Search.
        val tabId = section.tabId
        // The header is clickable only when tabId is set, and it passes the section's genre, which
        // may be null.
        Row(
            Modifier.fillMaxWidth()
                .then(if (tabId != null) Modifier.clickable { onGenreClick(tabId, section.genre) } else Modifier)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                section.title, color = textHigh, modifier = Modifier.weight(1f),
                style = if (hero) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium
            )
            // "See all" appears only on headers that respond to a tap.
            if (tabId != null) Text("See all", color = accentPrimary, style = MaterialTheme.typography.labelLarge)
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(section.list) { m ->
                PosterCard(m, Modifier.width(if (hero) 200.dp else 120.dp)) { onDetailClick(m.detailArgs()) }
            }
        }
    }
}
