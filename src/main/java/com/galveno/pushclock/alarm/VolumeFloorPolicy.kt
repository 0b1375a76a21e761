package com.galveno.pushclock.alarm

/**
 * 音量フロアの純粋関数群。
 * 「設定音量の50%」は OS の音量インデックス空間で算出する。
 */
object VolumeFloorPolicy {

    /** フロア = ceil(maxIndex × 50%) = (max + 1) / 2 の整数演算。 */
    fun floorIndex(maxIndex: Int): Int = (maxIndex + 1) / 2

    /** 鳴動時の音量: 現在値とフロアの大きい方。 */
    fun engageLevel(current: Int, floor: Int): Int = maxOf(current, floor)

    /** 観測音量がフロアを下回ったときだけフロアへ引き戻す（null = 不要）。 */
    fun correction(observed: Int, floor: Int): Int? =
        if (observed < floor) floor else null
}
