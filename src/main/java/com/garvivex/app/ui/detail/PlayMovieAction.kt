/*
 * Zero-argument callback that passes the movie's subjectId to onPlayClick when invoked.
 */
package com.garvivex.app.ui.detail

import com.garvivex.app.data.model.Movie

class PlayMovieAction(
    private val onPlayClick: (String) -> Unit,
    private val movie: Movie,
) : () -> Unit {
    override fun invoke() {
        onPlayClick(movie.subjectId)
    }
}
