package stubserver;

/** The form keys the app sends to the stand-in server through com.selronex.android.PhotoFragment's constants (same values). */
final class PhotoKeys {

    private PhotoKeys() {
    }

    static final String MYMEMBERID = "rm";
    static final String MEMBERIDRX = "rx";
    static final String MEMBERUQID = "rq";
    static final String FRIENDIDRF = "rf";
    static final String PRIVATEMID = "mid";
    static final String OFFSET = "offset";
    static final String COUNTRYCODE = "country_code";
    static final String USERLAT = "userlat";
    static final String USERLNG = "userlng";
    static final String CATID = "cat_id";
    static final String TYPE = "type";
    static final String CHOSEN = "chosen";
    static final String PCUID = "pcuid";
    static final String COMPID = "comp_id";
    static final String HASHTAG = "hashtag";
}
