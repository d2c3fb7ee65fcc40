package com.evvavel.sdk.speechrecognition

/**
 * Gson model of a "speechData" payload, e.g.
 * {"results":[{"alternatives":[{"transcript":"yes","confidence":0.9}],"isFinal":true}]}.
 * Missing keys keep the defaults, so a payload without results is ignored.
 */
internal class RecognitionResponse(val results: List<Result> = listOf()) {

    class Result(
        val alternatives: List<Alternative> = listOf(),
        val isFinal: Boolean = false
    )

    class Alternative(
        val transcript: String = "",
        val confidence: Float = 0.0f
    )
}
