/*
 * Checks the server for a newer release and exposes it through updateData only when its version
 * code exceeds the caller's; null means nothing to show, and dismiss resets it to null.
 */
package com.garvivex.app.ui.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvivex.app.data.api.RetrofitClient
import com.garvivex.app.data.model.UpdateData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class UpdateViewModel : ViewModel() {

    private val _updateData = MutableStateFlow<UpdateData?>(null)
    val updateData: StateFlow<UpdateData?> = _updateData

    fun checkForUpdate(currentVersionCode: Int) {
        viewModelScope.launch {
            try {
                val response = RetrofitClient.apiService.checkForUpdate()
                
                if (response.code == 0 && response.data != null) {
                    val latestVC = response.data.latestVersionCode
                    // The check is strictly greater, so latest 12 against current 12 shows
                    // nothing, and a result that is not newer never clears an earlier value.
                    if (latestVC > currentVersionCode) {
                        _updateData.value = response.data
                    }
                }
            } catch (e: Exception) {
                // Failures of the update check are silently ignored
            }
        }
    }

    fun dismiss() {
        _updateData.value = null
    }
}
