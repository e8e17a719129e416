/*
 * Picks one hint phrase for each interval of a montage and checks it against the shot framing
 * planned for that interval. Each phrase index carries a tag string from the genre table or the
 * neutral table. choose starts at the index RecipeHints.variant gives, interleaves genre and
 * neutral candidates, and takes the first whose tag fits the framing. If none fits, it uses a
 * phrase keyed by role and coarse shot size. Counts, tags and fallback pools are measured on the
 * Russian lists, and lists in every language are read at those positions. In magic mode, hints
 * skips tags and reads a fixed pool picked by MagicPlace; named reports which framings each
 * interval's base phrase allows.
 */
package com.norbero.camjam.montage

import com.norbero.camjam.recipe.Lang
import com.norbero.camjam.recipe.ShotFraming
import com.norbero.camjam.recipe.ShotSize

/**
 * Монтажные подсказки V3: выбор фразы под крупность кадра и подсказки для «фокуса».
 */
object RecipeHintsV3 {

    /**
     * Теги фраз по жанру (null — нейтральные) и роли, по индексу фразы.
     * Пустой тег — подходит любой кадр; «+» — кадр шире первого;
     * иначе — буквы допустимых крупностей (см. [LETTERS]).
     */
    private val tags: Map<Genre?, Map<Role, List<String>>> = mapOf(
        null to mapOf(
            Role.HERO to listOf("CD", ""),
            Role.HERO_DETAIL to listOf("CD", "CD", "CD"),
            Role.PLACE_PAN to listOf("LFKW", ""),
            Role.OBJECT_ZOOM to listOf("LFK", ""),
            Role.BREATH to listOf("LF", "L"),
            Role.ACTION to listOf("", "", "CD", "WC"),
            Role.FINALE to listOf("", "+"),
        ),
        Genre.TRIP to mapOf(
            Role.HERO to listOf("LFK", ""),
            Role.HERO_DETAIL to listOf("CD", "CD", "CD"),
            Role.PLACE_PAN to listOf("LFKW", ""),
            Role.OBJECT_ZOOM to listOf("LFK", "CD"),
            Role.BREATH to listOf("LF", "LF"),
            Role.ACTION to listOf("", "CD", "", ""),
            Role.FINALE to listOf("", "+"),
        ),
        Genre.WALK to mapOf(
            Role.HERO to listOf("", "LFK"),
            Role.HERO_DETAIL to listOf("CD", "CD", "CD"),
            Role.PLACE_PAN to listOf("LFKW", ""),
            Role.OBJECT_ZOOM to listOf("LFK", ""),
            Role.BREATH to listOf("", "L"),
            Role.FINALE to listOf("CD", "+"),
        ),
        Genre.VISIT to mapOf(
            Role.HERO to listOf("CD", "FK"),
            Role.HERO_DETAIL to listOf("CD", "CD", "CD"),
            Role.OBJECT_ZOOM to listOf("LFK", ""),
            Role.ACTION to listOf("", "CD", "", ""),
            Role.FINALE to listOf("", "+"),
        ),
        Genre.NATURE to mapOf(
            Role.HERO to listOf("LFK", "LFKW"),
            Role.HERO_DETAIL to listOf("CD", "CD", "CD"),
            Role.PLACE_PAN to listOf("LFK", ""),
            Role.OBJECT_ZOOM to listOf("LFK", ""),
            Role.BREATH to listOf("LF", ""),
            Role.FINALE to listOf("", "+"),
        ),
        Genre.EVENT to mapOf(
            Role.HERO to listOf("LFK", "CD"),
            Role.HERO_DETAIL to listOf("CD", "CD", "CD"),
            Role.OBJECT_ZOOM to listOf("LFK", ""),
            Role.ACTION to listOf("", "", "CD", ""),
            Role.FINALE to listOf("", "+"),
        ),
        Genre.FOOD to mapOf(
            Role.HERO to listOf("CD", ""),
            Role.HERO_DETAIL to listOf("CD", "CD", "CD"),
            Role.OBJECT_ZOOM to listOf("LFK", ""),
            Role.ACTION to listOf("", "", "CD", ""),
            Role.FINALE to listOf("", "+"),
        ),
        Genre.RESTAURANT to mapOf(
            Role.HERO to listOf("WCD", "CD"),
            Role.HERO_DETAIL to listOf("CD", "CD", "CD"),
            Role.OBJECT_ZOOM to listOf("LFK", ""),
            Role.ACTION to listOf("", "CD", "", ""),
            Role.FINALE to listOf("", "+"),
        ),
    )

    /**
     * Код крупности кадра: L long · F full · K knee · W waist · C close · D detail.
     */
    private val LETTERS = mapOf(
        'L' to ShotFraming.LONG, 'F' to ShotFraming.FULL, 'K' to ShotFraming.KNEE,
        'W' to ShotFraming.WAIST, 'C' to ShotFraming.CLOSE, 'D' to ShotFraming.DETAIL,
    )

    /** Запасные фразы по роли и крупности и фразы для «фокуса» по месту и роли. */
    class Words(
        val fallback: Map<Role, Map<ShotSize, List<String>>>,
        val magic: Map<MagicPlace, Map<Role, List<String>>>,
    )

    /**
     * choose checks fallback pools here. hints then reads the chosen language's Words with
     * getValue at the same index, so every language needs pools for the same role and size keys,
     * at least as long.
     */
    private val ru = Words(
        fallback = mapOf(
            (Role.HERO_DETAIL to mapOf(
                ShotSize.MEDIUM to listOf(
                    "Шаг назад от детали: кто это держит и что делают руки",
                    "Чьё это: человек рядом с главным — лицо и руки",
                    "Реакция: тот, кто рядом, смотрит на главное",
                ),
                ShotSize.WIDE to listOf("Шаг назад: человек и всё, что вокруг главного"),
            )),
            (Role.BREATH to mapOf(
                ShotSize.MEDIUM to listOf("Пауза: тихо, камера неподвижна — человек просто смотрит вдаль"),
                ShotSize.CLOSE to listOf(
                    "Пауза: крупно — свет, вода, лист; ничего не происходит, и это правильно",
                ),
            )),
            (Role.FINALE to ShotSize.entries.associateWith {
                // The finale has one phrase for every ShotSize, so a finale that reaches fallback
                // always finds a pool and never ends as NONE.
                listOf("Финал: то же, что в первом кадре, только шире — ролик пойдёт по кругу")
            }),
        ),
        magic = mapOf(
            (MagicPlace.TABLE to mapOf(
                Role.OPENING to listOf(
                    "Прислони телефон к банке или книге, чтобы стоял сам, и не двигай до конца. Кадр: стол и одна вещь на нём",
                    "Поставь телефон так, чтобы стоял сам, и не трогай до конца. Кадр: пустой стол — с него начнётся фокус",
                ),
                Role.MAGIC to listOf(
                    "Добавь на стол одну вещь — чашку, ложку, яблоко",
                    "Убери одну вещь — будто её и не было",
                    "Поменяй две вещи местами",
                    "Вещь вдруг другая: пустая стала полной, целая — надкушенной",
                    "Рука входит в кадр и что-то уносит",
                    "Появляется ещё одна вещь — что-то яркое",
                ),
                Role.HERO to listOf(
                    "Тут музыка бьёт: на столе вдруг то, чего никто не ждал, — торт, букет, подарок",
                    "Тут музыка бьёт: стол вдруг полный — всё сразу",
                ),
                Role.FINALE to listOf(
                    "Финал: всё исчезло, остался пустой стол — музыка стихает",
                    "Финал: стол как в первом кадре — ролик пойдёт по кругу, и всё начнётся снова",
                ),
            )),
            (MagicPlace.PLACE to mapOf(
                Role.OPENING to listOf(
                    "Поставь телефон на камень, скамейку или сумку, чтобы стоял сам, и не двигай до конца. Кадр: место и человек в полный рост",
                    "Закрепи телефон, чтобы стоял сам, и не трогай до конца. Кадр: пустое место — с него начнётся фокус",
                ),
                Role.MAGIC to listOf(
                    "Человек вдруг стоит в другом месте кадра",
                    "Человек исчезает — место пустое",
                    "Появляется вещь: сумка, мяч, велосипед",
                    "Тот же человек, но в другой одежде или с другой вещью",
                    "Появляется второй человек",
                    "Вещь исчезает — будто её и не было",
                ),
                Role.HERO to listOf(
                    "Тут музыка бьёт: вдруг вся компания в кадре",
                    "Тут музыка бьёт: самое неожиданное — человек в прыжке или с огромной вещью",
                ),
                Role.FINALE to listOf(
                    "Финал: все исчезли, осталось пустое место — музыка стихает",
                    "Финал: место как в первом кадре — ролик пойдёт по кругу, и всё начнётся снова",
                ),
            )),
        ),
    )

    /**
     * The when has no else, so a new Lang value will not compile until it gets a Words set here.
     */
    fun words(lang: Lang): Words = when (lang) {
        Lang.EN -> RecipeHintsEn.v3
        Lang.ES -> RecipeHintsEs.v3
        Lang.CA -> RecipeHintsCa.v3
        Lang.RU -> ru
    }

    /** Тег фразы: жанровый, если роль есть в жанре, иначе нейтральный; без тега — пустая строка. */
    private fun tag(genre: Genre?, role: Role, index: Int, inGenre: Boolean): String =
        tags[if (inGenre) genre else null]?.get(role)?.getOrNull(index).orEmpty()

    /**
     * Membership is read from the Russian dictionary whatever the output language, so a genre and
     * role pair picks the same tag table in every language; a null genre is never in a genre.
     */
    private fun inGenre(genre: Genre?, role: Role): Boolean =
        genre != null && RecipeHints.dictionary(Lang.RU).second[genre]?.containsKey(role) == true

    /**
     * Выбор источника и номера фразы для интервала: первый кандидат, чей тег
     * подходит к крупности кадра; жанровые и нейтральные кандидаты чередуются.
     * Если ни один не подошёл — запасная фраза, а без неё [Source.NONE].
     */
    internal fun choose(
        role: Role,
        genre: Genre?,
        seed: Int,
        place: RecipeHints.Place,
        loop: Boolean,
        framing: ShotFraming,
        first: ShotFraming,
    ): Pair<Source, Int> {
        val inGenre = inGenre(genre, role)
        val genreSource = if (inGenre) Source.GENRE else Source.NEUTRAL
        val genreN = RecipeHints.list(role, genre, Lang.RU).size
        val neutralN = RecipeHints.dictionary(Lang.RU).first.getValue(role).size
        // base is the starting phrase index; it also seeds the fallback index and is the index
        // returned with NONE.
        val base = RecipeHints.variant(role, seed, place.run, genreN, place.occurrence, loop, framing.coarse)
        if (role == Role.OPENING) return genreSource to base  // опенинг тегами не фильтруется

        val order = ArrayList<Pair<Source, Int>>()
        // The finale tries at most two candidates: the base genre phrase and, inside a genre, the
        // neutral base phrase; it never cycles through the lists.
        if (role == Role.FINALE) {
            order.add(genreSource to base)
            if (inGenre) order.add(Source.NEUTRAL to RecipeHints.variant(role, seed, place.run, neutralN, place.occurrence, loop, framing.coarse))
        } else {
            // cycle is the longer list length, so each index of both lists is tried once.
            val cycle = maxOf(genreN, neutralN)
            for (k in 0 until cycle) {
                // Genre and neutral candidates interleave. For example, with genreN=2, neutralN=4
                // and base=1 the order is G1, N1, G0, N2, N3, N0. Outside the genre, only
                // the first line adds candidates.
                if (k < genreN) order.add(genreSource to (base + k) % genreN)
                if (inGenre && k < neutralN) order.add(Source.NEUTRAL to (base + k) % neutralN)
            }
        }
        for ((source, index) in order) {
            // Genre candidates read the genre tag table and neutral candidates the null-genre
            // table; an index past a tag list gets an empty tag and so fits any framing.
            if (fits(tag(genre, role, index, source == Source.GENRE), framing, first)) return source to index
        }
        // Example: a BREATH interval whose framing has coarse size MEDIUM, with no fitting
        // candidate and base 5, gets FALLBACK index 5 % 1 = 0. A HERO interval has no fallback
        // pool and returns NONE with base.
        val pool = words(Lang.RU).fallback[role]?.get(framing.coarse)
        return if (pool != null) Source.FALLBACK to base % pool.size
        else Source.NONE to base
    }

    /**
     * Returns one hint per role, in order; lang only chooses the text, because selection is done
     * on the Russian lists.
     */
    fun hints(
        roles: List<Role>,
        seed: Int,
        genre: Genre?,
        lang: Lang,
        loop: Boolean,
        framings: List<ShotFraming>,
        magic: Boolean,
    ): List<String> {
        // framings needs at least as many entries as roles, since framings[i] is read for each
        // interval.
        val places = RecipeHints.places(roles)
        if (magic) return magicHints(roles, places, seed, genre, lang, loop)

        val neutral = RecipeHints.dictionary(lang).first
        return roles.mapIndexed { i, role ->
            val place = places[i]
            // Each interval is compared with the first interval's framing, which the "+" tag
            // needs.
            val (source, index) = choose(role, genre, seed, place, loop, framings[i], framings.first())
            val text = when (source) {
                Source.FALLBACK ->
                    words(lang).fallback.getValue(role).getValue(framings[i].coarse)[index]
                // NONE reads the genre list at base, the phrase choose would pick without tags.
                Source.GENRE, Source.NONE -> RecipeHints.list(role, genre, lang)[index]
                Source.NEUTRAL -> neutral.getValue(role)[index]
            }
            // Every non-magic hint, whatever its source, passes through finish with its run
            // position.
            RecipeHints.finish(role, text, place.run, place.runLength)
        }
    }

    /** Роли со своими фразами для «фокуса»; остальные берут фразы MAGIC. */
    private val MAGIC_ROLES = listOf(Role.OPENING, Role.MAGIC, Role.HERO, Role.FINALE)

    /** Подсказки для «фокуса»: первый интервал всегда опенинг. */
    private fun magicHints(
        roles: List<Role>,
        places: List<RecipeHints.Place>,
        seed: Int,
        genre: Genre?,
        lang: Lang,
        loop: Boolean,
    ): List<String> {
        // getValue throws if the language's Words has no pool for this place.
        val pool = words(lang).magic.getValue(MagicPlace.of(genre))

        return roles.mapIndexed { i, role ->
            val place = places[i]
            // The first interval is read as OPENING whatever its role; later roles outside
            // MAGIC_ROLES, such as HERO_DETAIL or ACTION, read MAGIC lines.
            val poolRole = if (i == 0) Role.OPENING else role.takeIf { it in MAGIC_ROLES } ?: Role.MAGIC
            val lines = pool.getValue(poolRole)
            val text = when (poolRole) {
                // floorMod keeps the index in range for negative seeds too.
                Role.OPENING -> lines[Math.floorMod(seed, lines.size)]
                Role.HERO -> lines[Math.floorMod(place.occurrence + seed, lines.size)]
                Role.FINALE ->
                    lines[if (loop) minOf(1, lines.size - 1) else 0]
                else -> lines[(place.run - 1 + Math.floorMod(seed / 7, lines.size)) % lines.size]
            }
            // Only MAGIC lines go through finish; OPENING, HERO and FINALE lines are returned as
            // written.
            if (poolRole == Role.MAGIC) RecipeHints.finish(Role.MAGIC, text, place.run, place.runLength) else text
        }
    }

    /** Источник выбранной фразы. */
    enum class Source { GENRE, NEUTRAL, FALLBACK, NONE }

    /** Допустимые крупности по тегу выбранной фразы; null — без ограничений. */
    fun named(roles: List<Role>, seed: Int, genre: Genre?, loop: Boolean): List<Set<ShotFraming>?> {
        val places = RecipeHints.places(roles)
        return roles.mapIndexed { i, role ->
            if (role == Role.OPENING || role == Role.MAGIC) return@mapIndexed null
            val place = places[i]
            val inGenre = inGenre(genre, role)
            val length = RecipeHints.list(role, genre, Lang.RU).size
            // Unlike choose, variant gets null for framing and only the base candidate's tag is
            // read, so the result describes that phrase, not whichever candidate choose later
            // takes.
            val raw = tag(genre, role, RecipeHints.variant(role, seed, place.run, length, place.occurrence, loop, null), inGenre)
            if (raw.isEmpty()) return@mapIndexed null
            // "+" depends on the first frame, which is not known here, so it is reported as
            // unrestricted.
            if (raw == "+") return@mapIndexed null
            // Example: tag "LFK" gives {LONG, FULL, KNEE}; letters missing from LETTERS are
            // dropped.
            raw.mapNotNull { letter -> LETTERS[letter] }.toSet()
        }
    }

    /** Подходит ли фраза с тегом [raw] к кадру [framing]. */
    private fun fits(raw: String, framing: ShotFraming, first: ShotFraming): Boolean {
        if (raw.isEmpty()) return true
        // "+" needs a framing later than the first frame in ShotFraming declaration order; the
        // same framing as the first does not fit.
        if (raw == "+") return framing.ordinal > first.ordinal
        // Example: tag "WC" fits CLOSE but not DETAIL; unknown letters are skipped, so a tag made
        // only of unknown letters fits nothing.
        val allowed = raw.mapNotNull { letter -> LETTERS[letter] }
        return framing in allowed
    }

}
