/* Stand-in for the LormeTix SDK: the options of one ad request. */
package com.lormetix.adn.ads;

public class AdConfig {
    public enum SoundState { MUTED, UNMUTED, DEFAULT }

    public final SoundState soundState;
    public final String mediationSource;
    public final String mediationAdUnitId;
    public final String mediationTraceId;

    AdConfig(Builder builder) {
        soundState = builder.soundState;
        mediationSource = builder.mediationSource;
        mediationAdUnitId = builder.mediationAdUnitId;
        mediationTraceId = builder.mediationTraceId;
    }

    public static class Builder {
        private SoundState soundState = SoundState.DEFAULT;
        private String mediationSource;
        private String mediationAdUnitId;
        private String mediationTraceId;

        public Builder mute(SoundState soundState) {
            this.soundState = soundState;
            return this;
        }

        public Builder mediationSource(String mediationSource) {
            this.mediationSource = mediationSource;
            return this;
        }

        public Builder mediationAdUnitId(String mediationAdUnitId) {
            this.mediationAdUnitId = mediationAdUnitId;
            return this;
        }

        public Builder mediationTraceId(String mediationTraceId) {
            this.mediationTraceId = mediationTraceId;
            return this;
        }

        public AdConfig build() {
            return new AdConfig(this);
        }
    }
}
