package app.banner;

/**
 * 구글 어드밴드 타입 지정
 */
public enum AdType {
    /**
     * Unknown is the default. AdsRequestTimer requests no load for it.
     */
    Unknown,    // 알수 없음
    Normal,     // 일반 어드밴드
    Native      // 네이트브 광고
}
