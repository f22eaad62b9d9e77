package app.banner;

/**
 * 구글 어드밴드 로드 결과
 */
public enum LoadResult {
    /**
     * This is the starting value before any load attempt has finished.
     */
    RESULT_TYPE_UNKNOWN,    // 알 수 없음
    RESULT_TYPE_NULL,       // null
    RESULT_LOADED,          // 로드 성공
    RESULT_LOAD_ERROR,      // 로드 오류로 실패
    RESULT_TRY_LOAD_ERROR,  // 로드 시작이 안되어서 실패
}
