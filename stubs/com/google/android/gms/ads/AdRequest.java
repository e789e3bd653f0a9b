// Stand-in for Google Mobile Ads (not served): the targeting of an ad request (gender, birthday, keywords, test devices).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AdRequest {
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private int mGender;
    private Date mBirthday;
    private final List<String> mKeywords = new ArrayList<>();
    private final List<String> mTestDevices = new ArrayList<>();

    private AdRequest() {
    }

    public static final class Builder {
        private final AdRequest mRequest = new AdRequest();

        public Builder setGender(int gender) {
            mRequest.mGender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            mRequest.mBirthday = birthday;
            return this;
        }

        public Builder addKeyword(String keyword) {
            mRequest.mKeywords.add(keyword);
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            mRequest.mTestDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            // Each call returns the same request, so later builder calls change a request already
            // built, unlike the real builder, which makes a new one per build().
            return mRequest;
        }
    }
}
