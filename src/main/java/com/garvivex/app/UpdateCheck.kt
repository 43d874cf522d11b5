/*
 * Suspends while the view model checks for an update against currentVersionCode.
 */
package com.garvivex.app

import com.garvivex.app.ui.update.UpdateViewModel

suspend fun runUpdateCheck(updateViewModel: UpdateViewModel, currentVersionCode: Int) {
    updateViewModel.checkForUpdate(currentVersionCode)
}
