/*
 * Each invoke() suspends while fetching hero slider data from the repository, taking no arguments.
 */
package com.garvivex.app.ui.home

class HeroDef(private val viewModel: HomeViewModel) { suspend fun invoke() = viewModel.repository.getHeroSlider() }
