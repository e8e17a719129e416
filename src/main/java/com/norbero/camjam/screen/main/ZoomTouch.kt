package com.norbero.camjam.screen.main

/**
 * 캔버스 핀치 직후 🔍N배를 보여주기 위한 값.
 *
 * @param anchorX 핀치 시작 지점의 캔버스 x
 * @param anchorY 핀치 시작 지점의 손가락 y
 * @param dpUp    핀치 시작 때 올라온 양(dp)
 */
data class ZoomTouch(val anchorX: Float, val anchorY: Float, val dpUp: Float)
