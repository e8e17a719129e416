package com.norbero.camjam.recipe

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * One planned shot of a recipe: its 1-based [order], how long it plays in the montage, the camera
 * move, the hint shown while filming, the transition into it from the previous shot and the mix of
 * the clip's own sound with the music.
 */
@Serializable
data class Shot(
    val order: Int,
    val durationMs: Long,
    @Serializable(with = ShotTypeJson::class) val type: ShotType = ShotType.STATIC,
    val hint: String = "",
    @Serializable(with = TransitionJson::class) val transition: Transition? = null,
    @Serializable(with = SoundMixJson::class) val sound: SoundMix = SoundMix.MUSIC_ONLY,
)

/** Reads and writes [T] as its JSON form [S]. */
internal open class JsonForm<T, S>(
    private val form: KSerializer<S>,
    private val write: (T) -> S,
    private val read: (S) -> T,
) : KSerializer<T> {
    override val descriptor = form.descriptor
    override fun serialize(encoder: Encoder, value: T) = encoder.encodeSerializableValue(form, write(value))
    override fun deserialize(decoder: Decoder): T = read(decoder.decodeSerializableValue(form))
}

/** A shot type is stored as its id; an unknown id reads as a static shot. */
internal object ShotTypeJson : JsonForm<ShotType, String>(
    String.serializer(), { it.id }, { ShotType.fromId(it) ?: ShotType.STATIC },
)

@Serializable
internal class TransitionForm(val type: String, val durationMs: Long)

/** `{"type": "dissolve", "durationMs": 400}`; an unknown type reads as a dissolve. */
internal object TransitionJson : JsonForm<Transition, TransitionForm>(
    TransitionForm.serializer(),
    { TransitionForm(it.type.id, it.durationMs) },
    { Transition(TransitionType.fromId(it.type) ?: TransitionType.DISSOLVE, it.durationMs) },
)

@Serializable
internal class SoundMixForm(val original: Float = 0f, val music: Float = 1f)

/** `{"original": 0.8, "music": 0.5}`, the two volumes. */
internal object SoundMixJson : JsonForm<SoundMix, SoundMixForm>(
    SoundMixForm.serializer(), { SoundMixForm(it.original, it.music) }, { SoundMix(it.original, it.music) },
)
