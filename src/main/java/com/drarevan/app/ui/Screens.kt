package com.drarevan.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared composable lambda instances used by the screens.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ScreensKt` {

    /**
     * Each entry wraps a block in a lambda instance held once for the life of the process, so
     * every composition that uses it gets the same object. An identical instance lets Compose see
     * the content parameter as unchanged and skip work, instead of allocating a fresh lambda on
     * each pass. The first argument is the group key the runtime uses to match this lambda's slot
     * across compositions. Every key in this object must stay distinct, and a key must not change
     * while its block stays the same, or stored state can be matched to the wrong content. The
     * second argument, false, marks the instance as untracked. It is never updated with a new
     * block after creation, which holds only because each referenced block keeps no per-call
     * values. A block that needs values from its call site cannot be held here.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(1173593882, false, ScreensLambda1) as Function2<Composer, Int, Unit>

    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(985601717, false, ScreensLambda77) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(1682359185, false, ScreensLambda88) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(-696559215, false, ScreensLambda99) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(1410515052, false, ScreensLambda110) as Function2<Composer, Int, Unit>

    /**
     * Function3 entries take a scope receiver first, then the Composer and the flags Int. A
     * RowScope entry can only be passed where RowScope content is expected, such as a Row or a
     * slot laid out as one. Its block may then use row-only modifiers like weight.
     */
    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(448743712, false, ScreensLambda121) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-965569769, false, ScreensLambda132) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(462811043, false, ScreensLambda143) as Function2<Composer, Int, Unit>

    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1110339424, false, ScreensLambda154) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The BoxScope receiver gives the block access to box-only modifiers such as align and
     * matchParentSize. This entry only fits a content slot that supplies that scope.
     */
    internal val lambda_10: Function3<BoxScope, Composer, Int, Unit> = composableLambdaInstance(-90535147, false, ScreensLambda2) as Function3<BoxScope, Composer, Int, Unit>

    /**
     * The field numbers and the numbers in the referenced block names do not follow one another.
     * The two sequences are independent, so renumbering either one must keep each field paired
     * with its current block and key.
     */
    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(-2009709934, false, ScreensLambda13) as Function2<Composer, Int, Unit>

    internal val lambda_12: Function3<BoxScope, Composer, Int, Unit> = composableLambdaInstance(-2145199362, false, ScreensLambda24) as Function3<BoxScope, Composer, Int, Unit>

    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(363767611, false, ScreensLambda35) as Function2<Composer, Int, Unit>

    internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(119317015, false, ScreensLambda46) as Function2<Composer, Int, Unit>

    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(-320462694, false, ScreensLambda57) as Function2<Composer, Int, Unit>

    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(-564913290, false, ScreensLambda68) as Function2<Composer, Int, Unit>

    internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(-1004692999, false, ScreensLambda74) as Function2<Composer, Int, Unit>

    internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(-1179758532, false, ScreensLambda75) as Function2<Composer, Int, Unit>

    internal val lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(-1032081132, false, ScreensLambda76) as Function2<Composer, Int, Unit>

    internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(-2075158790, false, ScreensLambda78) as Function2<Composer, Int, Unit>

    internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(-730812035, false, ScreensLambda79) as Function2<Composer, Int, Unit>

    internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(-1307056591, false, ScreensLambda80) as Function2<Composer, Int, Unit>

    internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(2119986164, false, ScreensLambda81) as Function2<Composer, Int, Unit>

    internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(-760663950, false, ScreensLambda82) as Function2<Composer, Int, Unit>

    internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(-1628588491, false, ScreensLambda83) as Function2<Composer, Int, Unit>

    internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(-214271309, false, ScreensLambda84) as Function2<Composer, Int, Unit>

    internal val lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(-1082195850, false, ScreensLambda85) as Function2<Composer, Int, Unit>

    internal val lambda_28: Function2<Composer, Int, Unit> = composableLambdaInstance(2140556048, false, ScreensLambda86) as Function2<Composer, Int, Unit>

    internal val lambda_29: Function2<Composer, Int, Unit> = composableLambdaInstance(-743498952, false, ScreensLambda87) as Function2<Composer, Int, Unit>

    internal val lambda_30: Function2<Composer, Int, Unit> = composableLambdaInstance(-981621870, false, ScreensLambda89) as Function2<Composer, Int, Unit>

    internal val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(-2117478865, false, ScreensLambda90) as Function2<Composer, Int, Unit>

    internal val lambda_32: Function2<Composer, Int, Unit> = composableLambdaInstance(-2034764549, false, ScreensLambda91) as Function2<Composer, Int, Unit>

    internal val lambda_33: Function2<Composer, Int, Unit> = composableLambdaInstance(1623323736, false, ScreensLambda92) as Function2<Composer, Int, Unit>

    internal val lambda_34: Function2<Composer, Int, Unit> = composableLambdaInstance(1917318938, false, ScreensLambda93) as Function2<Composer, Int, Unit>

    internal val lambda_35: Function2<Composer, Int, Unit> = composableLambdaInstance(1280439927, false, ScreensLambda94) as Function2<Composer, Int, Unit>

    internal val lambda_36: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(991368546, false, ScreensLambda95) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_37: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-814329717, false, ScreensLambda96) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_38: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(507539198, false, ScreensLambda97) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_39: Function2<Composer, Int, Unit> = composableLambdaInstance(1576111685, false, ScreensLambda98) as Function2<Composer, Int, Unit>

    internal val lambda_40: Function2<Composer, Int, Unit> = composableLambdaInstance(-1501953344, false, ScreensLambda100) as Function2<Composer, Int, Unit>

    internal val lambda_41: Function2<Composer, Int, Unit> = composableLambdaInstance(1434689537, false, ScreensLambda101) as Function2<Composer, Int, Unit>

    internal val lambda_42: Function2<Composer, Int, Unit> = composableLambdaInstance(-1374471263, false, ScreensLambda102) as Function2<Composer, Int, Unit>

    internal val lambda_43: Function2<Composer, Int, Unit> = composableLambdaInstance(-807937629, false, ScreensLambda103) as Function2<Composer, Int, Unit>

    internal val lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(1373272287, false, ScreensLambda104) as Function2<Composer, Int, Unit>

    internal val lambda_45: Function2<Composer, Int, Unit> = composableLambdaInstance(1227408989, false, ScreensLambda105) as Function2<Composer, Int, Unit>

    internal val lambda_46: Function2<Composer, Int, Unit> = composableLambdaInstance(-473327110, false, ScreensLambda106) as Function2<Composer, Int, Unit>

    internal val lambda_47: Function2<Composer, Int, Unit> = composableLambdaInstance(-1040239143, false, ScreensLambda107) as Function2<Composer, Int, Unit>

    internal val lambda_48: Function2<Composer, Int, Unit> = composableLambdaInstance(-1607151176, false, ScreensLambda108) as Function2<Composer, Int, Unit>

    internal val lambda_49: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-331788017, false, ScreensLambda109) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The LazyItemScope receiver means this block is item content inside a lazy list. Because the
     * one instance is reused for every item that takes it, the block cannot vary per item or per
     * index. Item-specific data has to reach it through other means.
     */
    internal val lambda_50: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(557597476, false, ScreensLambda111) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_51: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1670136818, false, ScreensLambda112) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_52: Function2<Composer, Int, Unit> = composableLambdaInstance(1115895829, false, ScreensLambda113) as Function2<Composer, Int, Unit>

    internal val lambda_53: Function2<Composer, Int, Unit> = composableLambdaInstance(1208905553, false, ScreensLambda114) as Function2<Composer, Int, Unit>

    internal val lambda_54: Function2<Composer, Int, Unit> = composableLambdaInstance(1527424410, false, ScreensLambda115) as Function2<Composer, Int, Unit>

    internal val lambda_55: Function2<Composer, Int, Unit> = composableLambdaInstance(-1405706557, false, ScreensLambda116) as Function2<Composer, Int, Unit>

    /**
     * This is the second lazy-item entry. The same rule applies: one shared instance across all
     * items that use it, so no per-item values can be held in the block.
     */
    internal val lambda_56: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-483121806, false, ScreensLambda117) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_57: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-634901456, false, ScreensLambda118) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_58: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(703526559, false, ScreensLambda119) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_59: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1990369631, false, ScreensLambda120) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_60: Function2<Composer, Int, Unit> = composableLambdaInstance(-153956570, false, ScreensLambda122) as Function2<Composer, Int, Unit>

    internal val lambda_61: Function2<Composer, Int, Unit> = composableLambdaInstance(646578983, false, ScreensLambda123) as Function2<Composer, Int, Unit>

    internal val lambda_62: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2136930393, false, ScreensLambda124) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_63: Function2<Composer, Int, Unit> = composableLambdaInstance(-1544496530, false, ScreensLambda125) as Function2<Composer, Int, Unit>

    internal val lambda_64: Function2<Composer, Int, Unit> = composableLambdaInstance(1121865274, false, ScreensLambda126) as Function2<Composer, Int, Unit>

    internal val lambda_65: Function2<Composer, Int, Unit> = composableLambdaInstance(-2000037152, false, ScreensLambda127) as Function2<Composer, Int, Unit>

    internal val lambda_66: Function2<Composer, Int, Unit> = composableLambdaInstance(1835471231, false, ScreensLambda128) as Function2<Composer, Int, Unit>

    internal val lambda_67: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1167267481, false, ScreensLambda129) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_68: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(273090451, false, ScreensLambda130) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_69: Function2<Composer, Int, Unit> = composableLambdaInstance(938043674, false, ScreensLambda131) as Function2<Composer, Int, Unit>

    internal val lambda_70: Function2<Composer, Int, Unit> = composableLambdaInstance(997264411, false, ScreensLambda133) as Function2<Composer, Int, Unit>

    internal val lambda_71: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1381905650, false, ScreensLambda134) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_72: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1500347124, false, ScreensLambda135) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_73: Function2<Composer, Int, Unit> = composableLambdaInstance(2046858873, false, ScreensLambda136) as Function2<Composer, Int, Unit>

    internal val lambda_74: Function2<Composer, Int, Unit> = composableLambdaInstance(2106079610, false, ScreensLambda137) as Function2<Composer, Int, Unit>

    /**
     * The mixed receivers in this object mean a field cannot be swapped for another by position
     * alone. Check both the receiver type and the block before moving or reusing an entry.
     */
    internal val lambda_75: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1803896423, false, ScreensLambda138) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_76: Function2<Composer, Int, Unit> = composableLambdaInstance(1385523378, false, ScreensLambda139) as Function2<Composer, Int, Unit>

    internal val lambda_77: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(478444711, false, ScreensLambda140) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_78: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-205785594, false, ScreensLambda141) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_79: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1290190851, false, ScreensLambda142) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_80: Function2<Composer, Int, Unit> = composableLambdaInstance(-297689012, false, ScreensLambda144) as Function2<Composer, Int, Unit>

    internal val lambda_81: Function2<Composer, Int, Unit> = composableLambdaInstance(-2108411936, false, ScreensLambda145) as Function2<Composer, Int, Unit>

    internal val lambda_82: Function2<Composer, Int, Unit> = composableLambdaInstance(-1788116767, false, ScreensLambda146) as Function2<Composer, Int, Unit>

    internal val lambda_83: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1503618898, false, ScreensLambda147) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_84: Function2<Composer, Int, Unit> = composableLambdaInstance(371964896, false, ScreensLambda148) as Function2<Composer, Int, Unit>

    internal val lambda_85: Function2<Composer, Int, Unit> = composableLambdaInstance(-11037010, false, ScreensLambda149) as Function2<Composer, Int, Unit>

    internal val lambda_86: Function2<Composer, Int, Unit> = composableLambdaInstance(611090223, false, ScreensLambda150) as Function2<Composer, Int, Unit>

    internal val lambda_87: Function2<Composer, Int, Unit> = composableLambdaInstance(2100675885, false, ScreensLambda151) as Function2<Composer, Int, Unit>

    internal val lambda_88: Function2<Composer, Int, Unit> = composableLambdaInstance(1283418006, false, ScreensLambda152) as Function2<Composer, Int, Unit>

    internal val lambda_89: Function2<Composer, Int, Unit> = composableLambdaInstance(-848424031, false, ScreensLambda153) as Function2<Composer, Int, Unit>

    internal val lambda_90: Function2<Composer, Int, Unit> = composableLambdaInstance(1046800181, false, ScreensLambda155) as Function2<Composer, Int, Unit>

    internal val lambda_91: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-358494476, false, ScreensLambda156) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_92: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1222216658, false, ScreensLambda157) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_93: Function2<Composer, Int, Unit> = composableLambdaInstance(-1844139025, false, ScreensLambda158) as Function2<Composer, Int, Unit>

    internal val lambda_94: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-810400149, false, ScreensLambda159) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_95: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1891958662, false, ScreensLambda160) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_96: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1276611720, false, ScreensLambda161) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_97: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-909205452, false, ScreensLambda162) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_98: Function2<Composer, Int, Unit> = composableLambdaInstance(-596242740, false, ScreensLambda163) as Function2<Composer, Int, Unit>

    internal val lambda_99: Function2<Composer, Int, Unit> = composableLambdaInstance(25884493, false, ScreensLambda164) as Function2<Composer, Int, Unit>

    internal val lambda_100: Function2<Composer, Int, Unit> = composableLambdaInstance(-1410443388, false, ScreensLambda3) as Function2<Composer, Int, Unit>

    internal val lambda_101: Function2<Composer, Int, Unit> = composableLambdaInstance(-1090148219, false, ScreensLambda4) as Function2<Composer, Int, Unit>

    internal val lambda_102: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2093379850, false, ScreensLambda5) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_103: Function2<Composer, Int, Unit> = composableLambdaInstance(840752165, false, ScreensLambda6) as Function2<Composer, Int, Unit>

    internal val lambda_104: Function2<Composer, Int, Unit> = composableLambdaInstance(1607109049, false, ScreensLambda7) as Function2<Composer, Int, Unit>

    internal val lambda_105: Function2<Composer, Int, Unit> = composableLambdaInstance(-1971738425, false, ScreensLambda8) as Function2<Composer, Int, Unit>

    internal val lambda_106: Function2<Composer, Int, Unit> = composableLambdaInstance(1804679077, false, ScreensLambda9) as Function2<Composer, Int, Unit>

    internal val lambda_107: Function2<Composer, Int, Unit> = composableLambdaInstance(566595420, false, ScreensLambda10) as Function2<Composer, Int, Unit>

    internal val lambda_108: Function2<Composer, Int, Unit> = composableLambdaInstance(752563118, false, ScreensLambda11) as Function2<Composer, Int, Unit>

    internal val lambda_109: Function2<Composer, Int, Unit> = composableLambdaInstance(-20440566, false, ScreensLambda12) as Function2<Composer, Int, Unit>

    internal val lambda_110: Function2<Composer, Int, Unit> = composableLambdaInstance(440117620, false, ScreensLambda14) as Function2<Composer, Int, Unit>

    internal val lambda_111: Function2<Composer, Int, Unit> = composableLambdaInstance(-1607456469, false, ScreensLambda15) as Function2<Composer, Int, Unit>

    internal val lambda_112: Function2<Composer, Int, Unit> = composableLambdaInstance(611080137, false, ScreensLambda16) as Function2<Composer, Int, Unit>

    internal val lambda_113: Function2<Composer, Int, Unit> = composableLambdaInstance(1618209487, false, ScreensLambda17) as Function2<Composer, Int, Unit>

    internal val lambda_114: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(802724989, false, ScreensLambda18) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_115: Function2<Composer, Int, Unit> = composableLambdaInstance(-754790634, false, ScreensLambda19) as Function2<Composer, Int, Unit>

    internal val lambda_116: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1197936103, false, ScreensLambda20) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_117: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2064092048, false, ScreensLambda21) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_118: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1932313182, false, ScreensLambda22) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_119: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1004571340, false, ScreensLambda23) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_120: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-434299534, false, ScreensLambda25) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_121: Function2<Composer, Int, Unit> = composableLambdaInstance(1166501261, false, ScreensLambda26) as Function2<Composer, Int, Unit>

    internal val lambda_122: Function2<Composer, Int, Unit> = composableLambdaInstance(1451637164, false, ScreensLambda27) as Function2<Composer, Int, Unit>

    internal val lambda_123: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-53487186, false, ScreensLambda28) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_124: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(417869164, false, ScreensLambda29) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_125: Function2<Composer, Int, Unit> = composableLambdaInstance(1957495367, false, ScreensLambda30) as Function2<Composer, Int, Unit>

    internal val lambda_126: Function2<Composer, Int, Unit> = composableLambdaInstance(1535177706, false, ScreensLambda31) as Function2<Composer, Int, Unit>

    internal val lambda_127: Function2<Composer, Int, Unit> = composableLambdaInstance(1855472875, false, ScreensLambda32) as Function2<Composer, Int, Unit>

    internal val lambda_128: Function2<Composer, Int, Unit> = composableLambdaInstance(-992811354, false, ScreensLambda33) as Function2<Composer, Int, Unit>

    internal val lambda_129: Function2<Composer, Int, Unit> = composableLambdaInstance(-1665147193, false, ScreensLambda34) as Function2<Composer, Int, Unit>

    internal val lambda_130: Function2<Composer, Int, Unit> = composableLambdaInstance(-1944637724, false, ScreensLambda36) as Function2<Composer, Int, Unit>

    internal val lambda_131: Function2<Composer, Int, Unit> = composableLambdaInstance(-1653857770, false, ScreensLambda37) as Function2<Composer, Int, Unit>

    internal val lambda_132: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-590590183, false, ScreensLambda38) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_133: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(607949403, false, ScreensLambda39) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_134: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-15332199, false, ScreensLambda40) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_135: Function2<Composer, Int, Unit> = composableLambdaInstance(-253337164, false, ScreensLambda41) as Function2<Composer, Int, Unit>

    internal val lambda_136: Function2<Composer, Int, Unit> = composableLambdaInstance(1582505683, false, ScreensLambda42) as Function2<Composer, Int, Unit>

    internal val lambda_137: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(923129300, false, ScreensLambda43) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_138: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(149263458, false, ScreensLambda44) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_139: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-990977270, false, ScreensLambda45) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_140: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(906519496, false, ScreensLambda47) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_141: Function2<Composer, Int, Unit> = composableLambdaInstance(458078450, false, ScreensLambda48) as Function2<Composer, Int, Unit>

    internal val lambda_142: Function2<Composer, Int, Unit> = composableLambdaInstance(-1936562811, false, ScreensLambda49) as Function2<Composer, Int, Unit>

    internal val lambda_143: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2017324625, false, ScreensLambda50) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_144: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1883486232, false, ScreensLambda51) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_145: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1800469081, false, ScreensLambda52) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_146: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1954423447, false, ScreensLambda53) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_147: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(764823853, false, ScreensLambda54) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_148: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1554817398, false, ScreensLambda55) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_149: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(345247188, false, ScreensLambda56) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_150: Function2<Composer, Int, Unit> = composableLambdaInstance(571813908, false, ScreensLambda58) as Function2<Composer, Int, Unit>

    internal val lambda_151: Function2<Composer, Int, Unit> = composableLambdaInstance(-1070810330, false, ScreensLambda59) as Function2<Composer, Int, Unit>

    internal val lambda_152: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1537062523, false, ScreensLambda60) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_153: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2134623171, false, ScreensLambda61) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_154: Function2<Composer, Int, Unit> = composableLambdaInstance(1896618206, false, ScreensLambda62) as Function2<Composer, Int, Unit>

    internal val lambda_155: Function2<Composer, Int, Unit> = composableLambdaInstance(-562506243, false, ScreensLambda63) as Function2<Composer, Int, Unit>

    internal val lambda_156: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1046552869, false, ScreensLambda64) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_157: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1234234953, false, ScreensLambda65) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_158: Function2<Composer, Int, Unit> = composableLambdaInstance(1043987600, false, ScreensLambda66) as Function2<Composer, Int, Unit>

    internal val lambda_159: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1569995028, false, ScreensLambda67) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_160: Function2<Composer, Int, Unit> = composableLambdaInstance(1851266365, false, ScreensLambda69) as Function2<Composer, Int, Unit>

    internal val lambda_161: Function2<Composer, Int, Unit> = composableLambdaInstance(-1602084836, false, ScreensLambda70) as Function2<Composer, Int, Unit>

    internal val lambda_162: Function2<Composer, Int, Unit> = composableLambdaInstance(2069825853, false, ScreensLambda71) as Function2<Composer, Int, Unit>

    internal val lambda_163: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(747187740, false, ScreensLambda72) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is the last entry. A new entry needs a key that no other field here uses, and a
     * function type matching its block's receiver and arity.
     */
    internal val lambda_164: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1330737242, false, ScreensLambda73) as Function3<RowScope, Composer, Int, Unit>
}
