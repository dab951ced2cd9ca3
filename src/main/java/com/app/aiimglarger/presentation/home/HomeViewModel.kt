/*
 * Keeps the home screen's selected PhotoAIType in a StateFlow that starts at null; selectFeature
 * sets it and clearSelection resets it.
 */
package com.app.aiimglarger.presentation.home

import androidx.lifecycle.ViewModel

import com.app.aiimglarger.data.model.PhotoAIType

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class HomeViewModel @Inject constructor() : ViewModel() {

  private val _selectedFeature = MutableStateFlow<PhotoAIType?>(null)
  val selectedFeature: StateFlow<PhotoAIType?> = _selectedFeature.asStateFlow()

  fun selectFeature(type: PhotoAIType) {
    // StateFlow ignores an assignment equal to the current value, so selecting the same type again
    // emits nothing new.
    _selectedFeature.value = type
  }

  fun clearSelection() {
    _selectedFeature.value = null
  }
}
