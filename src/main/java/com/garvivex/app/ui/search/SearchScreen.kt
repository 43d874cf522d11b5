/*
 * Shows the search screen in three modes, chosen from SearchViewModel's flows. A non-blank query
 * shows a grid of search results. With no query and no category, a two-column grid of categories
 * shows. A selected category shows a header that goes back, optional VJ chips and a paged grid of
 * browse results. The screen keeps no state of its own: every user action calls a view-model
 * method and the result comes back through the flows. MovieGrid is shared by both grids, and only
 * browsing asks for more pages.
 */
package com.garvivex.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.garvivex.app.data.model.Movie
import com.garvivex.app.ui.home.PosterCard
import com.garvivex.app.ui.home.detailArgs
import com.garvivex.app.ui.theme.accentPrimary
import com.garvivex.app.ui.theme.accentRed
import com.garvivex.app.ui.theme.bgCard
import com.garvivex.app.ui.theme.bgChip
import com.garvivex.app.ui.theme.bgDeep
import com.garvivex.app.ui.theme.borderVis
import com.garvivex.app.ui.theme.textHigh
import com.garvivex.app.ui.theme.textLow
import com.garvivex.app.ui.theme.textMed

/** Search field, category grid and a category's titles; onDetailClick gets the detail route's arguments. */
@Composable
fun SearchScreen(viewModel: SearchViewModel, onDetailClick: (String) -> Unit) {
    // Each collected flow triggers recomposition when it emits.
    val query by viewModel.query.collectAsState()
    val results by viewModel.results.collectAsState()
    val browseResults by viewModel.browseResults.collectAsState()
    val category by viewModel.selectedCategory.collectAsState()
    val ugCategories by viewModel.ugCategories.collectAsState()
    val selectedUg by viewModel.selectedUgCategory.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()

    Column(Modifier.fillMaxSize().background(bgDeep).statusBarsPadding().padding(horizontal = 12.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = viewModel::updateQuery,
            placeholder = { Text("Search movies & series") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textHigh, unfocusedTextColor = textHigh,
                focusedBorderColor = accentPrimary, unfocusedBorderColor = borderVis,
                focusedPlaceholderColor = textLow, unfocusedPlaceholderColor = textLow,
                cursorColor = accentPrimary
            )
        )
        // Copied to a local val because a delegated property cannot be smart-cast after the null
        // check.
        val cat = category
        if (cat != null) {
            // The selected category, tap to go back to the grid
            Row(
                Modifier.fillMaxWidth().clickable { viewModel.clearCategory() }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = textHigh)
                Text(cat.label, color = textHigh, style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(start = 8.dp))
            }
        }
        // The progress bar and the error sit above whichever mode is shown; they do not replace
        // it.
        if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = accentPrimary)
        error?.let { Text(it, color = accentRed, modifier = Modifier.padding(vertical = 8.dp)) }
        when {
            // A non-blank query comes first, so typing while browsing shows search results under
            // the category header. A query of only spaces counts as blank. Passing a null onEnd
            // means search results never ask for more.
            query.isNotBlank() -> MovieGrid(results, onDetailClick, null)
            cat == null -> LazyVerticalGrid(
                GridCells.Fixed(2),
                contentPadding = PaddingValues(top = 8.dp, bottom = 100.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // categories is read directly rather than collected, so this grid does not
                // recompose when it changes.
                items(viewModel.categories) { c ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(bgCard)
                            .clickable { viewModel.selectCategory(c) }.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(c.emoji)
                        Text(c.label, color = textHigh, modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
            else -> {
                // VJ chips, filled for the Ugandan category only
                if (ugCategories.isNotEmpty()) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is selected when its text equals selectedUg, and a tap passes that
                    // text to updateUgCategory.
                    items(ugCategories) { vj ->
                        FilterChip(
                            selected = vj == selectedUg,
                            onClick = { viewModel.updateUgCategory(vj) },
                            label = { Text(vj) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = bgChip, labelColor = textMed,
                                selectedContainerColor = accentPrimary, selectedLabelColor = textHigh
                            )
                        )
                    }
                }
                // loadMore is passed as onEnd, so the next page is asked for each time a new last
                // card is composed.
                MovieGrid(browseResults, onDetailClick) { viewModel.loadMore() }
            }
        }
    }
}

/** Poster cards three a row; onEnd, when given, runs as the last card comes into view. */
@Composable
private fun MovieGrid(movies: List<Movie>, onDetailClick: (String) -> Unit, onEnd: (() -> Unit)?) {
    LazyVerticalGrid(
        GridCells.Fixed(3),
        contentPadding = PaddingValues(top = 8.dp, bottom = 100.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // detailArgs() builds the detail route's argument string that onDetailClick receives.
        itemsIndexed(movies) { i, m ->
            PosterCard(m) { onDetailClick(m.detailArgs()) }
            // The effect exists only in the last item's slot and is keyed on the list size. For
            // example, with 30 movies, composing item 29 calls onEnd. After a page raises the size
            // to 60, item 29 drops the effect and item 59 calls onEnd when it is composed. A page
            // that adds nothing leaves the size unchanged, so the effect does not run again there.
            if (onEnd != null && i == movies.lastIndex) LaunchedEffect(movies.size) { onEnd() }
        }
    }
}
