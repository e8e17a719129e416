package com.norbero.camjam.screen.main

import androidx.lifecycle.ViewModel
import com.norbero.camjam.view.ZoomDial
import com.norbero.camjam.service.ShortsController
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(val controller: ShortsController) : ViewModel() {

    /** 캔버스 핀치 직후의 🔍N배 한 줄. null = 표시 안 함. */
    val zoomTouch = MutableStateFlow<ZoomTouch?>(null)

    /** 다이얼이 건드려진 직후의 🔍N배 한 줄. null = 표시 안 함. */
    val zoomDial = MutableStateFlow<ZoomDial?>(null)

    /** 이번 세션에서 자동 벤치를 돈 모드의 키. */
    val benchSeen = hashSetOf<String>()

    /**
     * The controller is cleared together with this ViewModel.
     */
    override fun onCleared() = controller.clear()
}
