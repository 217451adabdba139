/*
 * Holds string constants for the library: its host and version strings, key names for requests,
 * responses and the survey popup configuration, and the name of its stored preference data. Most
 * keys are camelCase. IS_BLOCKED is the only snake_case key, so keep each value exactly as the
 * matching data expects, not uniform with its neighbours.
 */
package de.peltezo.lib;

public class Constants{

    //Lib host and version
    public static final String LIB_VERSION                  ="libraryVersion";
    /**
     * A hard-coded host name. Changing it changes every use of this constant across the library at
     * once.
     */
    public static final String HOST 			            ="iam-agof-app.irquest.com";
    public static final String VERSION_NUMBER	            ="1.2.0";
    /**
     * Built at compile time from VERSION_NUMBER, giving "Android_1.2.0". Raising VERSION_NUMBER
     * therefore updates both values.
     */
    public static final String VERSION_NUMBER_STRING 		="Android_" + VERSION_NUMBER;
    //RequestKeys
    public static final String MEASURE_TYPE                 ="measureEventType";

    /**
     * Also used by IRLSession as the key under which the application identifier is stored.
     */
    public static final String APP_IDENTIFIER			    ="appIdentifier";

    //ResponseKeys
    public static final String SAMPLE_IDENTIFIER			="sampleIdentifier";
    public static final String SAMPLE_CONFIGURATION			="sampleConfiguration";
    public static final String PARTICIPANT			        ="participant";
    public static final String PARTICIPANT_IDENTIFIER	    ="participantIdentifier";
    public static final String IS_ACTIVE			        ="isActive";
    public static final String TESTER			            ="tester";
    public static final String TESTER_UNTIL			        ="testerUntil";
    /**
     * Unlike the other keys, this one uses an underscore.
     */
    public static final String IS_BLOCKED			        ="is_blocked";
    public static final String BLOCKING_TIME			    ="blockingTime";
    public static final String OPT_OUT_BLOCKING_TIME	    ="optOutBlockingTime";
    public static final String DATE_CREATED			        ="dateCreated";
    public static final String SURVEY_URL			        ="surveyURL";
    public static final String DO_NOT_ASK_UNTIL			    ="doNotAskUntil";


    //popupconfiguration keys
    public static final String INVITATION_TITLE            ="invitationTitle";
    public static final String INVITATION_TEXT             ="invitationText";
    public static final String PARTICIPATE_BUTTON_TEXT     ="participateButtonText";
    public static final String OPT_OUT_BUTTON_TEXT         ="optOutButtonText";
    public static final String DO_NOT_PARTICIPATE_BUTTON_TEXT     ="doNotParticipateButtonText";
    public static final String SURVEY_INVITATION_ID        ="surveyInvitationId";
    public static final String BACK_LINK                   ="backURL";

    //Preferences key
    public static final String SESSION_PREFERENCE		="PELTEZO_DATA";


}
