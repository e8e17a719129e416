/*
 * Holds a fixed set of Catalan shooting hints for building a montage, keyed by shot role. The
 * tables are built once when the class loads and are read only through three getters on a single
 * shared instance. neutral maps each Role to a list of alternative hint texts, and byGenre gives a
 * role map of the same shape for each Genre. v3 wraps two more tables in a RecipeHintsV3.Words
 * object: one keyed by Role then ShotSize, and one keyed by MagicPlace then Role. Nothing is
 * computed at lookup time, because field initializers and the static block fill every table before
 * any getter can run.
 */
package com.norbero.camjam.montage;

import com.norbero.camjam.recipe.ShotSize;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

/**
 * Works like a Kotlin object: the private constructor and the INSTANCE field give exactly one
 * instance, and every table is a static field, so all callers read the same data whichever
 * reference they hold.
 */
public final class RecipeHintsCa {
    /**
     * This is initialised first, before neutral, byGenre and v3 are assigned, because static
     * fields are set up in textual order. The constructor must therefore never read those fields,
     * since they would still be null while INSTANCE is being built.
     */
    public static final RecipeHintsCa INSTANCE = new RecipeHintsCa();

    /**
     * Fallback role table used without a genre. Each of its eleven roles, JOKER included, maps to
     * a list of two to four alternative hints, and mapOf keeps the pairs in the order written.
     * Each list comes from listOf over an array, so its order is the array order and the same
     * index always picks the same hint. The four ACTION texts each contain two %d slots, so
     * String.format needs two int arguments for each one; shown unformatted, the slots appear
     * literally.
     */
    private static final Map neutral = MapsKt.mapOf(
            TuplesKt.to(Role.OPENING, CollectionsKt.listOf(new String[]{"Inici: alguna cosa en moviment, de prop — una roda, una bandera al vent, aigua, mans", "Inici: llum — una finestra, un llum, una posta de sol, de prop. A poc a poc", "Inici: on som — un carrer, un pati, una riba; càmera quieta, deixa mirar al voltant"})),
            TuplesKt.to(Role.HERO, CollectionsKt.listOf(new String[]{"Pla principal, aquí la música esclata: una persona o el que és principal mira a càmera, de prop — res a veure amb l'inici", "Pla principal, aquí la música esclata: el que és principal omple la imatge, càmera quieta"})),
            TuplesKt.to(Role.HERO_DETAIL, CollectionsKt.listOf(new String[]{"Més a prop del principal: mans, alguna cosa a les mans, molt de prop", "Encara més a prop: ulls, un somriure, un gest", "Més a prop del principal: roba, metall, pell — de prop"})),
            TuplesKt.to(Role.PLACE_PAN, CollectionsKt.listOf(new String[]{"Mou la càmera a poc a poc a la dreta per un carrer o un pati, algú camina a la imatge", "Torna a moure la càmera a la dreta, ja en un altre lloc — el moviment continua des del pla anterior"})),
            TuplesKt.to(Role.OBJECT_ZOOM, CollectionsKt.listOf(new String[]{"El principal de lluny: un edifici, una muntanya, un escenari — apropa't a poc a poc", "Continua apropant-te: una part — una finestra, un ornament, un cim"})),
            TuplesKt.to(Role.BREATH, CollectionsKt.listOf(new String[]{"Pausa: espai obert fins a l'horitzó, càmera quieta, vent al micròfon", "Pausa: un gran pla general lent — cel, aigua, llum; no passa res, i està bé"})),
            TuplesKt.to(Role.ACTION, CollectionsKt.listOf(new String[]{"Acció %d/%d: un sol moviment (un pas, una reverència, una salutació) — contrapicat", "Acció %d/%d: el mateix moviment de costat, més a prop — continua'l des del pla anterior", "Acció %d/%d: mans o peus de prop", "Acció %d/%d: d'esquena, de prop — el moviment s'acaba"})),
            TuplesKt.to(Role.ANSWER, CollectionsKt.listOf(new String[]{"La mateixa persona del pla principal, ara somriu o mira lluny", "El mateix que al pla principal, però amb una altra llum i en calma"})),
            TuplesKt.to(Role.QUESTION, CollectionsKt.listOf(new String[]{"Una mirada fora de pla — què hi ha? El pla següent respon", "Una mà busca alguna cosa fora de pla — una porta, un objecte, una persona", "Algú assenyala o gira el cap — cap on mirem?"})),
            TuplesKt.to(Role.JOKER, CollectionsKt.listOf(new String[]{"Sorpresa: un pla fora de tema — un gat, un rètol, algú que passa, el que t'ha fet riure", "Sorpresa: el que t'ha sorprès ara mateix"})),
            TuplesKt.to(Role.FINALE, CollectionsKt.listOf(new String[]{"Final: la llum se'n va — una posta de sol, fanals, finestres que s'encenen. Transició suau, la música s'apaga", "Final: el mateix que al primer pla, però més a prop — el vídeo torna a començar"}))
    );

    /**
     * Per-genre role tables for seven genres: TRIP, WALK, VISIT, NATURE, EVENT, FOOD and
     * RESTAURANT. Each is shaped like neutral and lists the same ten roles, but none of them has a
     * JOKER entry, so get(Role.JOKER) on any genre map returns null and the only joker hints live
     * in neutral. Every genre's ACTION list again holds four texts with two %d slots each, so the
     * formatting needs are the same as for the neutral table.
     */
    private static final Map byGenre = MapsKt.mapOf(
            TuplesKt.to(Genre.TRIP, MapsKt.mapOf(
                    TuplesKt.to(Role.OPENING, CollectionsKt.listOf(new String[]{"Inici: la carretera des de la finestreta, de prop — línies, pals, un camp", "Inici: la maleta — una mà desa alguna cosa a la bossa, claus, un bitllet, de prop", "Inici: una roda, un rail, l'ala d'un avió, de prop — el moviment tot just comença", "Inici: on som — una estació, una andana, una carretera; càmera quieta, deixa mirar al voltant"})),
                    TuplesKt.to(Role.HERO, CollectionsKt.listOf(new String[]{"Pla principal, aquí la música esclata: el lloc on has viatjat omple la imatge, càmera quieta", "Pla principal, aquí la música esclata: el teu company de viatge mira a càmera, amb el camí al darrere"})),
                    TuplesKt.to(Role.HERO_DETAIL, CollectionsKt.listOf(new String[]{"Detall: un rètol, un senyal, el número d'una casa", "Detall: una mà al volant o a la barra", "Detall: un mapa o un bitllet de prop"})),
                    TuplesKt.to(Role.PLACE_PAN, CollectionsKt.listOf(new String[]{"Mou la càmera a poc a poc a la dreta per una ciutat nova — des de la finestreta o la vora de la carretera", "Torna a moure la càmera a la dreta, ja al lloc següent — el moviment continua"})),
                    TuplesKt.to(Role.OBJECT_ZOOM, CollectionsKt.listOf(new String[]{"On anem: apropa't a poc a poc des de lluny — un edifici, un pont, una muntanya", "Continua apropant-te: una part d'aquell lloc, de prop"})),
                    TuplesKt.to(Role.BREATH, CollectionsKt.listOf(new String[]{"Pausa: l'horitzó des de la finestreta del cotxe, càmera quieta, el brunzit del camí", "Pausa: una parada — cel, un camp, no passa res"})),
                    TuplesKt.to(Role.ACTION, CollectionsKt.listOf(new String[]{"Acció %d/%d: baixar del cotxe o del tren, contrapicat", "Acció %d/%d: una porta es tanca — de prop", "Acció %d/%d: la motxilla a l'espatlla, mans", "Acció %d/%d: d'esquena, ens allunyem pel camí"})),
                    TuplesKt.to(Role.ANSWER, CollectionsKt.listOf(new String[]{"El mateix company o lloc del pla principal — ja de nit, amb una altra llum", "El que al pla principal era lluny, ara és a prop"})),
                    TuplesKt.to(Role.QUESTION, CollectionsKt.listOf(new String[]{"Una mirada per la finestreta — què hi ha després del revolt?", "Una mà busca la porta o el mapa"})),
                    TuplesKt.to(Role.FINALE, CollectionsKt.listOf(new String[]{"Final: la carretera s'allunya pel vidre del darrere. Transició suau, la música s'apaga", "Final: com el primer pla, però més a prop — la roda s'ha aturat"}))
            )),
            TuplesKt.to(Genre.WALK, MapsKt.mapOf(
                    TuplesKt.to(Role.OPENING, CollectionsKt.listOf(new String[]{"Inici: els peus fan la primera passa — de prop", "Inici: una mà al pom de la porta de l'edifici o d'un portal — de prop", "Inici: on som — un carrer o un pati, càmera quieta, deixa mirar al voltant"})),
                    TuplesKt.to(Role.HERO, CollectionsKt.listOf(new String[]{"Pla principal, aquí la música esclata: algú es gira cap a la càmera enmig del carrer", "Pla principal, aquí la música esclata: el lloc clau del passeig omple la imatge — una plaça, un passeig marítim, un parc"})),
                    TuplesKt.to(Role.HERO_DETAIL, CollectionsKt.listOf(new String[]{"Detall: un rètol, un grafit, un aparador", "Detall: mans — un cafè, una corretja, un mòbil", "Detall: una ombra a la vorera"})),
                    TuplesKt.to(Role.PLACE_PAN, CollectionsKt.listOf(new String[]{"Mou la càmera a poc a poc a la dreta al llarg del carrer, algú camina a la imatge", "Torna a moure la càmera a la dreta, ja girant la cantonada — el moviment continua"})),
                    TuplesKt.to(Role.OBJECT_ZOOM, CollectionsKt.listOf(new String[]{"Apropa't a poc a poc des de lluny: una casa, un arbre, un monument", "Continua apropant-te: una finestra, l'escorça, una inscripció"})),
                    TuplesKt.to(Role.BREATH, CollectionsKt.listOf(new String[]{"Pausa: un banc, aigua, cel — càmera quieta, so de la ciutat", "Pausa: un gran pla general des de dalt o des d'un pont"})),
                    TuplesKt.to(Role.ACTION, CollectionsKt.listOf(new String[]{"Acció %d/%d: una passa sobre un bassal o una vorada, contrapicat", "Acció %d/%d: el mateix de costat, més a prop — continua el moviment des del pla anterior", "Acció %d/%d: una mà toca una paret, una barana, unes fulles", "Acció %d/%d: d'esquena, s'allunya pel carrer"})),
                    TuplesKt.to(Role.ANSWER, CollectionsKt.listOf(new String[]{"La mateixa persona del pla principal, ara somriu", "El mateix lloc del pla principal — des d'un altre punt, en calma"})),
                    TuplesKt.to(Role.QUESTION, CollectionsKt.listOf(new String[]{"Algú mira fora de pla — què hi ha?", "Un dit assenyala alguna cosa fora de pla"})),
                    TuplesKt.to(Role.FINALE, CollectionsKt.listOf(new String[]{"Final: llum — un fanal, una posta de sol entre edificis. Transició suau, la música s'apaga", "Final: els peus s'aturen — com la primera passa, però més a prop"}))
            )),
            TuplesKt.to(Genre.VISIT, MapsKt.mapOf(
                    TuplesKt.to(Role.OPENING, CollectionsKt.listOf(new String[]{"Inici: una mà al timbre o al pom de la porta — de prop", "Inici: mans que tallen, serveixen, posen la taula — de prop", "Inici: on som — la taula parada, espelmes, plats; càmera quieta"})),
                    TuplesKt.to(Role.HERO, CollectionsKt.listOf(new String[]{"Pla principal, aquí la música esclata: l'amfitrió o qui fa anys mira a càmera, de prop", "Pla principal, aquí la música esclata: tota la colla a la imatge, càmera quieta"})),
                    TuplesKt.to(Role.HERO_DETAIL, CollectionsKt.listOf(new String[]{"Detall: ulls, un somriure", "Detall: les copes fan un brindis", "Detall: mans — un regal, una tassa, unes cartes"})),
                    TuplesKt.to(Role.PLACE_PAN, CollectionsKt.listOf(new String[]{"Mou la càmera a poc a poc a la dreta per la taula o l'habitació, cares pel camí", "Torna a moure la càmera a la dreta, ja a l'habitació del costat — el moviment continua"})),
                    TuplesKt.to(Role.OBJECT_ZOOM, CollectionsKt.listOf(new String[]{"Apropa't a poc a poc des de lluny: un pastís, la taula, un arbre de Nadal", "Continua apropant-te: una espelma, unes lletres, un estampat"})),
                    TuplesKt.to(Role.BREATH, CollectionsKt.listOf(new String[]{"Pausa: una finestra o un balcó, silenci, veus a l'esquena", "Pausa: la llum d'un llum, una cadira buida"})),
                    TuplesKt.to(Role.ACTION, CollectionsKt.listOf(new String[]{"Acció %d/%d: un brindis o una abraçada, contrapicat", "Acció %d/%d: rialles de prop", "Acció %d/%d: ball — mans, peus", "Acció %d/%d: d'esquena, la colla a taula"})),
                    TuplesKt.to(Role.ANSWER, CollectionsKt.listOf(new String[]{"La mateixa persona del pla principal, ara riu o mira lluny", "El mateix lloc — ja de nit, amb espelmes"})),
                    TuplesKt.to(Role.QUESTION, CollectionsKt.listOf(new String[]{"Algú mira cap a la porta o fora de pla", "Una mà busca un regal o una capsa"})),
                    TuplesKt.to(Role.FINALE, CollectionsKt.listOf(new String[]{"Final: la taula després de la festa, les espelmes es consumeixen. Transició suau, la música s'apaga", "Final: la mateixa porta o espelma que al primer pla, però més a prop"}))
            )),
            TuplesKt.to(Genre.NATURE, MapsKt.mapOf(
                    TuplesKt.to(Role.OPENING, CollectionsKt.listOf(new String[]{"Inici: aigua o herba en moviment, de prop", "Inici: una bota al corriol, de prop — la primera passa", "Inici: on som — una vall, un bosc, una riba; càmera quieta"})),
                    TuplesKt.to(Role.HERO, CollectionsKt.listOf(new String[]{"Pla principal, aquí la música esclata: un cim, una cascada, el mar omple la imatge, càmera quieta", "Pla principal, aquí la música esclata: una persona davant del paisatge mira a càmera"})),
                    TuplesKt.to(Role.HERO_DETAIL, CollectionsKt.listOf(new String[]{"Detall: pedra, escorça, molsa — de prop", "Detall: una mà a l'aigua o sobre una roca", "Detall: gotes, una teranyina, una fulla"})),
                    TuplesKt.to(Role.PLACE_PAN, CollectionsKt.listOf(new String[]{"Mou la càmera a poc a poc a la dreta per l'horitzó", "Torna a moure la càmera a la dreta, ja des d'un altre punt — el moviment continua"})),
                    TuplesKt.to(Role.OBJECT_ZOOM, CollectionsKt.listOf(new String[]{"Apropa't a poc a poc des de lluny: un cim, un arbre, una tenda de campanya", "Continua apropant-te: neu, una branca, foc"})),
                    TuplesKt.to(Role.BREATH, CollectionsKt.listOf(new String[]{"Pausa: espai obert fins a l'horitzó, càmera quieta, vent", "Pausa: núvols o aigua — no passa res, i està bé"})),
                    TuplesKt.to(Role.ACTION, CollectionsKt.listOf(new String[]{"Acció %d/%d: una passa sobre pedres o creuant un rierol, contrapicat", "Acció %d/%d: el mateix de costat, més a prop — continua el moviment des del pla anterior", "Acció %d/%d: mans — una corda, un bastó, una foguera", "Acció %d/%d: d'esquena, el corriol es perd a la llunyania"})),
                    TuplesKt.to(Role.ANSWER, CollectionsKt.listOf(new String[]{"El mateix cim o persona del pla principal — amb una altra llum", "El que al pla principal era lluny, ara és sota els teus peus"})),
                    TuplesKt.to(Role.QUESTION, CollectionsKt.listOf(new String[]{"Una mirada amunt — al cim, al cel", "Una mà aparta una branca — què hi ha darrere?"})),
                    TuplesKt.to(Role.FINALE, CollectionsKt.listOf(new String[]{"Final: una posta de sol sobre el paisatge obert o una foguera a la foscor. Transició suau, la música s'apaga", "Final: la mateixa aigua o herba que al primer pla, però més a prop"}))
            )),
            TuplesKt.to(Genre.EVENT, MapsKt.mapOf(
                    TuplesKt.to(Role.OPENING, CollectionsKt.listOf(new String[]{"Inici: una entrada, una polsera, un cartell — de prop", "Inici: llums d'escenari, fum, de prop", "Inici: on som — la gentada, la grada, l'escenari; càmera quieta"})),
                    TuplesKt.to(Role.HERO, CollectionsKt.listOf(new String[]{"Pla principal, aquí la música esclata: l'escenari o el camp omple la imatge", "Pla principal, aquí la música esclata: una cara enmig de la gentada mira a càmera, de prop"})),
                    TuplesKt.to(Role.HERO_DETAIL, CollectionsKt.listOf(new String[]{"Detall: mans enlaire", "Detall: un tambor, una pilota, un instrument de prop", "Detall: ulls, un crit, un somriure"})),
                    TuplesKt.to(Role.PLACE_PAN, CollectionsKt.listOf(new String[]{"Mou la càmera a poc a poc a la dreta per la gentada o la grada", "Torna a moure la càmera a la dreta, ja des de l'altre extrem — el moviment continua"})),
                    TuplesKt.to(Role.OBJECT_ZOOM, CollectionsKt.listOf(new String[]{"Apropa't a poc a poc des de lluny: l'escenari, la porteria, una pantalla", "Continua apropant-te: un micròfon, la xarxa, el marcador"})),
                    TuplesKt.to(Role.BREATH, CollectionsKt.listOf(new String[]{"Pausa entre cançons o parts — el cel sobre el lloc, en calma", "Pausa: un passadís buit, un got, llum — lluny del soroll"})),
                    TuplesKt.to(Role.ACTION, CollectionsKt.listOf(new String[]{"Acció %d/%d: un salt o un cop, contrapicat", "Acció %d/%d: el mateix de costat, més a prop — continua el moviment des del pla anterior", "Acció %d/%d: mans o peus de prop", "Acció %d/%d: d'esquena, la gentada respon"})),
                    TuplesKt.to(Role.ANSWER, CollectionsKt.listOf(new String[]{"La mateixa cara del pla principal, ara crida o riu", "L'escenari o el camp — en calma, quan tot ja ha passat"})),
                    TuplesKt.to(Role.QUESTION, CollectionsKt.listOf(new String[]{"Tothom mira cap al mateix costat — cap on?", "S'aixeca una mà amb un mòbil — què graven?"})),
                    TuplesKt.to(Role.FINALE, CollectionsKt.listOf(new String[]{"Final: s'apaguen els llums o la gent marxa. Transició suau, la música s'apaga", "Final: el cartell o la polsera del primer pla, però més a prop"}))
            )),
            TuplesKt.to(Genre.FOOD, MapsKt.mapOf(
                    TuplesKt.to(Role.OPENING, CollectionsKt.listOf(new String[]{"Inici: ingredients a la taula — de prop", "Inici: una mà encén el foc o posa aigua a bullir — de prop", "Inici: on som — la cuina, els fogons, la taula; càmera quieta"})),
                    TuplesKt.to(Role.HERO, CollectionsKt.listOf(new String[]{"Pla principal, aquí la música esclata: el plat acabat omple la imatge", "Pla principal, aquí la música esclata: qui cuina mira a càmera"})),
                    TuplesKt.to(Role.HERO_DETAIL, CollectionsKt.listOf(new String[]{"Detall: vapor, una gota d'oli, una crosta daurada — molt de prop", "Detall: mans — un ganivet, una cullera, la massa", "Detall: la sal cau, el formatge s'estira"})),
                    TuplesKt.to(Role.PLACE_PAN, CollectionsKt.listOf(new String[]{"Mou la càmera a poc a poc a la dreta per la taula — plats, mans, cares", "Torna a moure la càmera a la dreta, ja per la cuina — el moviment continua"})),
                    TuplesKt.to(Role.OBJECT_ZOOM, CollectionsKt.listOf(new String[]{"Apropa't a poc a poc des de lluny: el plat a la taula", "Continua apropant-te: herbes, salsa, una mossegada"})),
                    TuplesKt.to(Role.BREATH, CollectionsKt.listOf(new String[]{"Pausa: el cafè es refreda, una finestra, silenci", "Pausa: un plat buit, llum sobre les estovalles"})),
                    TuplesKt.to(Role.ACTION, CollectionsKt.listOf(new String[]{"Acció %d/%d: el ganivet talla — contrapicat", "Acció %d/%d: el mateix de costat, més a prop — continua el moviment des del pla anterior", "Acció %d/%d: girar, remenar — mans de prop", "Acció %d/%d: el plat va a taula, d'esquena"})),
                    TuplesKt.to(Role.ANSWER, CollectionsKt.listOf(new String[]{"El mateix plat del pla principal — ja mossegat", "La mateixa persona que cuina — tasta, somriu"})),
                    TuplesKt.to(Role.QUESTION, CollectionsKt.listOf(new String[]{"Una tapa sobre l'olla — què hi ha a dins?", "Una mà busca el plat"})),
                    TuplesKt.to(Role.FINALE, CollectionsKt.listOf(new String[]{"Final: la taula després del sopar — espelmes, tasses, llum. Transició suau, la música s'apaga", "Final: un plat buit o molles — com el primer pla, però més a prop"}))
            )),
            TuplesKt.to(Genre.RESTAURANT, MapsKt.mapOf(
                    TuplesKt.to(Role.OPENING, CollectionsKt.listOf(new String[]{"Inici: el rètol o la porta del restaurant — de prop", "Inici: la carta s'obre en unes mans — de prop", "Inici: on som — la sala, els llums, les taules; càmera quieta"})),
                    TuplesKt.to(Role.HERO, CollectionsKt.listOf(new String[]{"Pla principal, aquí la música esclata: posen el plat a la taula i omple la imatge", "Pla principal, aquí la música esclata: qui t'acompanya aixeca la vista de la carta cap a la càmera, de prop"})),
                    TuplesKt.to(Role.HERO_DETAIL, CollectionsKt.listOf(new String[]{"Detall: vapor sobre el plat, salsa, una crosta daurada — molt de prop", "Detall: una copa, els coberts, una mà amb el tovalló", "Detall: ulls, un somriure a l'altra banda de la taula"})),
                    TuplesKt.to(Role.PLACE_PAN, CollectionsKt.listOf(new String[]{"Mou la càmera a poc a poc a la dreta per la sala — taules, llums, cares", "Torna a moure la càmera a la dreta, ja per la barra o la vitrina — el moviment continua"})),
                    TuplesKt.to(Role.OBJECT_ZOOM, CollectionsKt.listOf(new String[]{"Apropa't a poc a poc des de lluny: una taula, la barra, la vitrina de postres", "Continua apropant-te: una espelma, la pissarra, unes postres"})),
                    TuplesKt.to(Role.BREATH, CollectionsKt.listOf(new String[]{"Pausa: la finestra del restaurant, el carrer darrere el vidre, silenci", "Pausa entre plats: una espelma a la taula, una copa buida"})),
                    TuplesKt.to(Role.ACTION, CollectionsKt.listOf(new String[]{"Acció %d/%d: el cambrer posa el plat — contrapicat", "Acció %d/%d: les copes fan un brindis — de prop", "Acció %d/%d: la forquilla s'enfonsa al plat, la cullera a les postres — mans", "Acció %d/%d: d'esquena, la taula i la sala — la nit continua"})),
                    TuplesKt.to(Role.ANSWER, CollectionsKt.listOf(new String[]{"El mateix plat del pla principal — ja gairebé buit", "La mateixa companyia — satisfeta, recolzada a la cadira"})),
                    TuplesKt.to(Role.QUESTION, CollectionsKt.listOf(new String[]{"Una mirada a la carta o a la porta de la cuina — què porten?", "Una mà busca la copa o el compte"})),
                    TuplesKt.to(Role.FINALE, CollectionsKt.listOf(new String[]{"Final: s'apaga una espelma, la sala es buida. Transició suau, la música s'apaga", "Final: el compte a la taula o la porta al carrer — com el primer pla, però més a prop"}))
            ))
    );

    /**
     * Assigned once in the static block below rather than inline, because its finale table is
     * filled by a loop over the ShotSize entries. The first Words argument is keyed by Role, then
     * ShotSize; the second is keyed by MagicPlace, then Role.
     */
    private static final RecipeHintsV3.Words v3;

    static {
        // The same finale hint for every shot size
        Iterable entries = ShotSize.getEntries();
        // Sized the same way as Kotlin's associateWith. collectionSizeOrDefault takes the entry
        // count, or 10 if the iterable were not a Collection. mapCapacity turns that count into a
        // hash capacity large enough for it at a 0.75 load factor, and coerceAtLeast keeps the
        // result at 16 or more. For example, five sizes give 5 / 0.75 + 1 ≈ 7, which is raised to
        // 16, so the map never resizes while it is being filled. LinkedHashMap keeps keys in
        // insertion order.
        Map finale = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries, 10)), 16));
        // Walks every ShotSize constant in declaration order. The finale table therefore gets one
        // key per size and a lookup by any size finds an entry, unlike the HERO_DETAIL and BREATH
        // tables below, which cover only two sizes each.
        for (Object size : entries) {
            // Each key gets its own one-element list holding identical text, so the finale hint
            // does not depend on shot size. Adding a ShotSize constant extends this map
            // automatically, with no change needed here.
            finale.put(size, CollectionsKt.listOf("Final: el mateix que al pla inicial, però més obert — el vídeo torna a començar"));
        }
        // The role table covers only some sizes. HERO_DETAIL has MEDIUM and WIDE, and BREATH has
        // MEDIUM and CLOSE, so any other size gets null from those inner maps. Roles other than
        // HERO_DETAIL, BREATH and FINALE have no entry at all. The MagicPlace tables, TABLE and
        // PLACE, each hold OPENING, MAGIC, HERO and FINALE lists, with six MAGIC alternatives per
        // place. Their OPENING texts tell the user to prop the phone so it stands on its own and
        // not to move it until the end.
        v3 = new RecipeHintsV3.Words(
                MapsKt.mapOf(
                        TuplesKt.to(Role.HERO_DETAIL, MapsKt.mapOf(
                                TuplesKt.to(ShotSize.MEDIUM, CollectionsKt.listOf(new String[]{"Un pas enrere del detall: qui ho aguanta i què fan les mans", "De qui és?: la persona al costat del principal — cara i mans", "Una reacció: qui hi ha al costat mira el principal"})),
                                TuplesKt.to(ShotSize.WIDE, CollectionsKt.listOf("Un pas enrere: la persona i tot el que envolta el principal"))
                        )),
                        TuplesKt.to(Role.BREATH, MapsKt.mapOf(
                                TuplesKt.to(ShotSize.MEDIUM, CollectionsKt.listOf("Pausa: silenci, càmera quieta — algú mira a la llunyania")),
                                TuplesKt.to(ShotSize.CLOSE, CollectionsKt.listOf("Pausa: de prop — llum, aigua, una fulla; no passa res, i està bé"))
                        )),
                        TuplesKt.to(Role.FINALE, finale)
                ),
                MapsKt.mapOf(
                        TuplesKt.to(MagicPlace.TABLE, MapsKt.mapOf(
                                TuplesKt.to(Role.OPENING, CollectionsKt.listOf(new String[]{"Recolza el mòbil en un pot o un llibre perquè s'aguanti sol i no el moguis fins al final. Pla: la taula amb una cosa a sobre", "Col·loca el mòbil perquè s'aguanti sol i no el toquis fins al final. Pla: la taula buida — aquí comença el truc"})),
                                TuplesKt.to(Role.MAGIC, CollectionsKt.listOf(new String[]{"Afegeix una cosa a la taula: una tassa, una cullera, una poma", "Treu una cosa, com si no hi hagués estat mai", "Canvia dues coses de lloc", "Alguna cosa canvia de cop: el que era buit és ple, el que era sencer, mossegat", "Una mà entra a la imatge i s'emporta alguna cosa", "Apareix una cosa més, alguna cosa de color viu"})),
                                TuplesKt.to(Role.HERO, CollectionsKt.listOf(new String[]{"Aquí la música esclata: de cop a la taula hi ha el que ningú no esperava — un pastís, flors, un regal", "Aquí la música esclata: la taula, de cop plena — tot alhora"})),
                                TuplesKt.to(Role.FINALE, CollectionsKt.listOf(new String[]{"Final: tot ha desaparegut, només queda la taula buida — la música s'apaga", "Final: la taula com al pla inicial — el vídeo torna a començar"}))
                        )),
                        TuplesKt.to(MagicPlace.PLACE, MapsKt.mapOf(
                                TuplesKt.to(Role.OPENING, CollectionsKt.listOf(new String[]{"Recolza el mòbil en una pedra, un banc o una bossa perquè s'aguanti sol i no el moguis fins al final. Pla: el lloc i algú de cos sencer", "Fixa el mòbil perquè s'aguanti sol i no el toquis fins al final. Pla: el lloc buit — aquí comença el truc"})),
                                TuplesKt.to(Role.MAGIC, CollectionsKt.listOf(new String[]{"La persona apareix de cop en un altre punt de la imatge", "La persona desapareix — el lloc queda buit", "Apareix alguna cosa: una motxilla, una pilota, una bici", "La mateixa persona, però amb una altra roba o amb una altra cosa a la mà", "Apareix una segona persona", "Alguna cosa desapareix, com si no hi hagués estat mai"})),
                                TuplesKt.to(Role.HERO, CollectionsKt.listOf(new String[]{"Aquí la música esclata: de cop tota la colla a la imatge", "Aquí la música esclata: la gran sorpresa — algú en ple salt o amb alguna cosa enorme"})),
                                TuplesKt.to(Role.FINALE, CollectionsKt.listOf(new String[]{"Final: tothom ha desaparegut, només queda el lloc buit — la música s'apaga", "Final: el lloc com al pla inicial — el vídeo torna a començar"}))
                        ))
                )
        );
    }

    /**
     * Private so that INSTANCE stays the only instance; it does no work because all state is held
     * in static fields.
     */
    private RecipeHintsCa() {
    }

    /**
     * Returns the shared neutral map itself, not a copy, typed as a raw Map, so callers must cast
     * keys and values themselves. Any change made through the returned reference would be seen by
     * every other caller.
     */
    public final Map getNeutral() {
        return neutral;
    }

    /**
     * Shares its result just as getNeutral does: the outer map is keyed by Genre and each value is
     * one of the role maps built above. A Genre key missing from this map, or JOKER looked up
     * inside a genre's map, yields null, so callers need a fallback such as the neutral table.
     */
    public final Map getByGenre() {
        return byGenre;
    }

    /**
     * Returns the single Words object built during class loading. It is non-null once the class
     * has been initialised, since the static block always assigns it before any code can call this
     * getter.
     */
    public final RecipeHintsV3.Words getV3() {
        return v3;
    }
}
