package com.galveno.pushclock.alarm

/**
 * OS の端末音量とやり取りするための窓口。
 * 音量変化・経路変化の2つのシグナルと音量設定を公開する。
 */
interface SystemVolumeControlling {

    /** ストリーム音量（STREAM_ALARM）を読む。 */
    fun getAlarmVolume(): Int

    /** ストリーム音量（STREAM_ALARM）の最大値を読む。 */
    fun getMaxAlarmVolume(): Int

    /** 接続中の出力経路が非組込み（Bluetooth / HEARING_AID / 有線 / USB）か。 */
    fun isOnExternalRoute(): Boolean

    /**
     * 音量変化・経路変化の監視を開始する。
     */
    fun begin(onVolumeChange: (Int) -> Unit, onRouteChange: () -> Unit)

    /** 監視を終了し、登録したレシーバ・コールバックを解除する。 */
    fun end()

    /** 音量を設定し、例外なく設定できたかを返す。 */
    fun setAlarmVolume(index: Int): Boolean
}
