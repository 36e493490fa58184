/*
 * Persists app settings, account associations, per-device baby profiles, streaming address parts
 * and a four-digit passcode in two Android SharedPreferences files, all through static methods.
 * initContext must run before anything else: it opens both files, keeps one editor for each and
 * seeds the temperature unit, and until then every accessor dereferences null fields. List-shaped
 * data is flattened by appending the element index to a base key, with a count key for
 * associations and a stored selected index that the "currently selected" helpers read again on
 * every call. Baby profiles reuse the association indices and count instead of keeping their own.
 * Each general save or remove commits at once, while the passcode module stages digit writes and
 * removals and commits them together with its enabled flag.
 */
package com.cyroren.withbaby.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.cyroren.withbaby.common.BMConstants;
import com.cyroren.withbaby.webservice.entity.Association;
import com.cyroren.withbaby.webservice.entity.BabyProfile;
import com.cyroren.withbaby.webservice.entity.GenderEnum;
import com.cyroren.withbaby.webservice.entity.PrimaryAssociation;
import com.cyroren.withbaby.webservice.entity.RtmpUrlComponents;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SharedPreferencesSingleton
{
    /**
     * Main settings file; the passcode lives in a second file, so clearing one never touches the
     * other.
     */
    private static final String APP_SHARED_PREFS_NAME = "com.cyroren.withbaby.preferences";
    private static final String APP_PASSLOCK_PREFS_NAME = "com.cyroren.withbaby.passlock_preferences";

    /**
     * Kept only so initContext can open both preference files from it.
     */
    private static Context context;

    /**
     * One shared editor per file: any put or remove staged on it, by any caller, is written by the
     * next commit on that same editor.
     */
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor sharedPreferencesEditor;

    /**
     * Separate file and editor used only by PasslockModule; its NoCommit helpers stage changes
     * here that stay unsaved until a later commit on this editor.
     */
    private static SharedPreferences passlockSharedPreferences;
    private static SharedPreferences.Editor passlockSharedPreferencesEditor;

    /**
     * Key names grouped by feature, plus typed accessors that turn those keys into reads and
     * writes through the outer generic property methods.
     */
    public static final class Keys
    {
        public static final String LOGIN_USERNAME = "login";
        public static final String LOGIN_PASSWORD = "_password_";
        public static final String LOGIN_ONCE_TOKEN = "once_token";
        public static final String BM_MONITORING_STATE = "BM_MONITORING_STATE";
        public static final String GCM_MONITORING_STATE = "BM_MONITORING_STATE";

        public static final String ALERT_TEMPERATURE_ENABLED = "ALERT_TEMPERATURE_ENABLED";
        public static final String ALERT_TEMPERATURE_RANGE_MIN = "ALERT_TEMPERATURE_RANGE_MIN";
        public static final String ALERT_TEMPERATURE_RANGE_MAX = "ALERT_TEMPERATURE_RANGE_MAX";

        public static final String ALERT_NOISE_ENABLED = "ALERT_NOISE_ENABLED";
        public static final String ALERT_NOISE_DURATION = "ALERT_NOISE_DURATION";
        public static final String ALERT_NOISE_LEVEL = "ALERT_NOISE_LEVEL";

        public static final String ALERT_HUMIDITY_ENABLED = "ALERT_HUMIDITY_ENABLED";
        public static final String ALERT_HUMIDITY_RANGE_MIN = "ALERT_HUMIDITY_RANGE_MIN";
        public static final String ALERT_HUMIDITY_RANGE_MAX = "ALERT_HUMIDITY_RANGE_MAX";

        public static final String ALERT_MOTION_ENABLED = "ALERT_MOTION_ENABLED";
        public static final String ALERT_MOTION_DURATION = "ALERT_MOTION_DURATION";
        public static final String ALERT_MOTION_LEVEL = "ALERT_MOTION_LEVEL";

        public static final String ACCOUNT_ID = "account_id";
        public static final String SESSION_ID = "session_id";

        public static final String ACCOUNT_INFO_NR_ASSOCIATIONS = "ACCOUNT_NR_ASSOCIATIONS";
        public static final String ACCOUNT_INFO_ASSOCIATION_CONTEXT_ID = "ACCOUNT_INFO_ASSOCIATION_CONTEXT_ID";
        public static final String ACCOUNT_INFO_ASSOCIATION_BLIND_CODE = "ACCOUNT_INFO_ASSOCIATION_BLIND_CODE";

        /**
         * Holds the selected association's position in the indexed list, or -1 when nothing is
         * selected; a missing key also reads as -1.
         */
        public static final String ACCOUNT_INFO_CURRENTLY_SELECTED_ASSOCIATION_INDEX =
                "ACCOUNT_SELECTED_ASSOCIATION_INDEX";
        /**
         * Kept in step with the selected index by saveCurrentlySelectedIndex: true exactly when a
         * valid index was stored.
         */
        public static final String ACCOUNT_INFO_DEVICE_SELECTED = "ACCOUNT_INFO_DEVICE_SELECTED";

        public static final String LULLABY_ENABLED = "LULLABY_ENABLED";
        public static final String LULLABY_TRACK_INDEX = "LULLABY_TRACK_INDEX";
        public static final String LULLABY_VOLUME = "LULLABY_VOLUME";

        public static final String BM_VIDEO_STATE = "BM_VIDEO_STATE";
        public static final String BM_NON_STOP_LISTENING = "BM_NON_STOP_LISTENING";

        /**
         * Holds only constants and static helpers, so no instance is ever needed.
         */
        private Keys()
        {

        }

        /**
         * Tracks how far the first-run setup has progressed as one stored int, from WELCOME (0) up
         * to FINISHED (4).
         */
        public static final class InitialConfiguration
        {
            public static final String CONFIGURATION_STEP_KEY = "CONFIGURATION_STEP_KEY";
            public static final int CONFIGURATION_STEP_WELCOME = 0;
            public static final int CONFIGURATION_STEP_TERMS = 1;
            public static final int CONFIGURATION_STEP_DISCOVERY = 2;
            public static final int CONFIGURATION_STEP_CONFIGURED = 3;
            public static final int CONFIGURATION_STEP_FINISHED = 4;

            /**
             * Stores any int as given, with no range or ordering check, so a later step can be
             * overwritten by an earlier one.
             */
            public static void saveStep(int step)
            {
                savePropertyAsInt(CONFIGURATION_STEP_KEY, step);
            }

            /**
             * Returns true only when the stored step equals FINISHED; a stored CONFIGURED (3) or
             * any other value returns false.
             */
            public static boolean isInitialConfigDone()
            {
                boolean isDone = false;
                // Reading has a side effect: on the very first call, with no step stored, WELCOME
                // is written and false is returned.
                if (!hasProperty(CONFIGURATION_STEP_KEY))
                    savePropertyAsInt(CONFIGURATION_STEP_KEY, CONFIGURATION_STEP_WELCOME);
                else if (getPropertyAsInt(CONFIGURATION_STEP_KEY) == CONFIGURATION_STEP_FINISHED)
                    isDone = true;
                return isDone;
            }
        }

        /**
         * Each association is kept as five separate keys, base name plus index, e.g. device id at
         * index 2 lives under "ACCOUNT_INFO.device_id2", alongside the count and selected-index
         * keys.
         */
        public static final class ACCOUNT_INFO_ASSOCIATION
        {
            public static final String ASSOCIATION_ID = "ACCOUNT_INFO.association_id";
            public static final String DEVICE_ID = "ACCOUNT_INFO.device_id";
            public static final String DEVICE_NAME = "ACCOUNT_INFO.device_name";
            public static final String CREATED_MILISECONDS = "ACCOUNT_INFO.created_miliseconds";
            public static final String MODIFIED_MILISECONDS = "ACCOUNT_INFO.modified_miliseconds";

            /**
             * A missing slot reads as -1, the default of getPropertyAsInt.
             */
            public static final int getAssociationId(int index)
            {
                return getArrayElementAsInt(ASSOCIATION_ID, index);
            }

            public static final void saveAssociationId(int associationId, int index)
            {
                saveArrayElementAsInt(ASSOCIATION_ID, associationId, index);
            }

            public static final int getDeviceId(int index)
            {
                return getArrayElementAsInt(DEVICE_ID, index);
            }

            public static final void saveDeviceId(int deviceId, int index)
            {
                saveArrayElementAsInt(DEVICE_ID, deviceId, index);
            }

            /**
             * A missing slot reads as the empty string.
             */
            public static final String getDeviceName(int index)
            {
                return getArrayElementAsString(DEVICE_NAME, index);
            }

            public static final void saveDeviceName(String deviceName, int index)
            {
                saveArrayElementAsString(DEVICE_NAME, deviceName, index);
            }

            /**
             * A missing slot reads as -1L, the default of getPropertyAsLong.
             */
            public static final long getCreatedMiliseconds(int index)
            {
                return getArrayElementAsLong(CREATED_MILISECONDS, index);
            }

            public static final void saveCreatedMiliseconds(long createdMiliseconds, int index)
            {
                saveArrayElementAsLong(CREATED_MILISECONDS, createdMiliseconds, index);
            }

            public static final long getModifiedMiliseconds(int index)
            {
                return getArrayElementAsLong(MODIFIED_MILISECONDS, index);
            }

            public static final void saveModifiedMiliseconds(long modifiedMiliseconds, int index)
            {
                saveArrayElementAsLong(MODIFIED_MILISECONDS, modifiedMiliseconds, index);
            }

            /**
             * Validates against the stored association count: with 3 associations, index 1 stores
             * 1 and selected=true, while index 3 or -1 stores -1 and selected=false.
             */
            public static void saveCurrentlySelectedIndex(int index)
            {
                if (associationsIndexValidityCheck(index))
                {
                    saveCSI(index);
                    saveDeviceSelected(true);
                }
                else
                {
                    saveCSI(-1);
                    saveDeviceSelected(false);
                }
            }

            private static void saveCSI(int index)
            {
                savePropertyAsInt(ACCOUNT_INFO_CURRENTLY_SELECTED_ASSOCIATION_INDEX, index);
            }

            /**
             * Valid means 0 <= index < stored count; with a count of 0 no index passes.
             */
            private static boolean associationsIndexValidityCheck(int index)
            {
                return index >= 0 && index < getNrOfAssociations();
            }

            /**
             * Returns -1 when nothing is selected or the key was never written.
             */
            public static int getCurrentlySelectedIndex()
            {
                return getPropertyAsInt(ACCOUNT_INFO_CURRENTLY_SELECTED_ASSOCIATION_INDEX);
            }

            public static void saveDeviceSelected(boolean deviceSelected)
            {
                savePropertyAsBoolean(ACCOUNT_INFO_DEVICE_SELECTED, deviceSelected);
            }

            public static boolean isDeviceSelected()
            {
                return getPropertyAsBoolean(ACCOUNT_INFO_DEVICE_SELECTED);
            }

            /**
             * With no selection the index is -1, so this reads the key
             * "ACCOUNT_INFO.association_id-1", which normally is absent and yields -1; the other
             * currently-selected getters below behave the same way.
             */
            public static final int getCurrentlySelectedAssociationId()
            {
                return getAssociationId(getCurrentlySelectedIndex());
            }

            public static final int getCurrentlySelectedDeviceId()
            {
                return getDeviceId(getCurrentlySelectedIndex());
            }

            public static final String getCurrentlySelectedDeviceName()
            {
                return getDeviceName(getCurrentlySelectedIndex());
            }

            public static final long getCurrentlySelectedCreatedMiliseconds()
            {
                return getCreatedMiliseconds(getCurrentlySelectedIndex());
            }

            public static final long getCurrentlySelectedModifiedMiliseconds()
            {
                return getModifiedMiliseconds(getCurrentlySelectedIndex());
            }

            public static final int getNrOfAssociations()
            {
                // A count never stored reads as 0, not as the -1 of a missing int.
                return hasProperty(ACCOUNT_INFO_NR_ASSOCIATIONS) ? getPropertyAsInt(ACCOUNT_INFO_NR_ASSOCIATIONS) : 0;
            }

            public static final void saveNrOfAssociations(int nrOfAssociations)
            {
                savePropertyAsInt(ACCOUNT_INFO_NR_ASSOCIATIONS, nrOfAssociations);
            }

            /**
             * Rebuilds the list by reading each index below the stored count; fields missing at an
             * index come back as -1, "" or -1L, and a count of 0 gives an empty list.
             */
            public static final List<Association> getListOfAssociations()
            {
                int nrOfAssociations = getNrOfAssociations();
                List<Association> associations = new ArrayList<Association>(nrOfAssociations);

                for (int index = 0; index < nrOfAssociations; index++)
                {
                    Association association = getAssociationAtIndex(index);
                    associations.add(association);
                }

                return associations;
            }

            /**
             * Removes every field of every stored association, then zeroes the count and clears
             * the selection.
             */
            public static final void clearListOfAssociations()
            {
                int nrOfAssociations = getNrOfAssociations();
                int index;
                for (index = 0; index < nrOfAssociations; index++)
                    removeAllAssociationPropertiesAtIndex(index);
                // Starts just past the stored count and stops at the first index whose device id
                // AppUtils.isSet rejects.
                for (; AppUtils.isSet(getDeviceId(index)); index++)
                    removeAllAssociationPropertiesAtIndex(index); // also remove leftovers beyond the stored count

                // Runs after the removal loops because they read the count; zeroing it first would
                // skip every slot.
                resetNrOfAssociations();
            }

            /**
             * Commits the new count first, then the fields of each element in order; it neither
             * removes keys beyond the new size nor changes the selected index.
             */
            public static final void saveListOfAssociations(List<Association> associations)
            {
                int nrOfAssociations = associations.size();
                saveNrOfAssociations(nrOfAssociations);
                for (int index = 0; index < nrOfAssociations; index++)
                {
                    Association association = associations.get(index);
                    saveAssociationAtIndex(association, index);
                }
            }

            /**
             * Rewrites the whole list so later elements shift down one slot; an out-of-range index
             * or empty list leaves storage unchanged.
             */
            public static final void removeAtIndexListOfAssociations(int index)
            {
                List<Association> associations = getListOfAssociations();
                if (!indexRangeNotRespected(index, associations))
                {
                    // List.remove(int) shifts every later element left, so index 3 becomes index
                    // 2, and so on.
                    associations.remove(index);

                    // Clearing first removes the old last slot, which would otherwise stay behind
                    // one place past the new count; clearing also sets the selection to -1, and
                    // nothing here restores it, so the caller must reselect.
                    clearListOfAssociations();
                    saveListOfAssociations(associations);
                }
            }

            /**
             * Empties the list count and drops the selection in one step.
             */
            private static void resetNrOfAssociations()
            {
                saveNrOfAssociations(0);
                // -1 is rejected by the validity check, so this stores -1 as the index and false
                // as the device-selected flag.
                saveCurrentlySelectedIndex(-1);
            }

            /**
             * Removal is by key alone, so the String-named helper also removes the int and long
             * fields stored at this index.
             */
            public static void removeAllAssociationPropertiesAtIndex(int index)
            {
                removeArrayElementAsString(ASSOCIATION_ID, index);
                removeArrayElementAsString(DEVICE_ID, index);
                removeArrayElementAsString(DEVICE_NAME, index);
                removeArrayElementAsString(CREATED_MILISECONDS, index);
                removeArrayElementAsString(MODIFIED_MILISECONDS, index);
            }

            /**
             * Returns the index actually written, which differs from the request when it was out
             * of range: the count grows by one and the record goes into the new last slot.
             */
            public static final int saveAssociationAtIndex(Association association, int indexToSaveTo)
            {
                int validIndex = prepareIndexForSaveIfNotValid(indexToSaveTo);

                saveAssociationId(association.getAssociationId(), validIndex);
                saveDeviceId(association.getDeviceId(), validIndex);
                saveDeviceName(association.getDeviceName(), validIndex);
                saveCreatedMiliseconds(association.getCreated(), validIndex);
                saveModifiedMiliseconds(association.getModified(), validIndex);

                return validIndex;
            }

            /**
             * Writes only association id and device id, so any name and timestamps already at that
             * slot are left as they were.
             */
            public static final int savePrimaryAssociationAtIndex(
                    PrimaryAssociation primaryAssociation, int indexToSaveTo)
            {
                int validIndex = prepareIndexForSaveIfNotValid(indexToSaveTo);

                saveAssociationId(primaryAssociation.getAssociationId(), validIndex);
                saveDeviceId(primaryAssociation.getDeviceId(), validIndex);

                return validIndex;
            }

            /**
             * Overwrites the selected slot, or when nothing is selected appends a new slot and
             * selects it; e.g. count 2 and selection -1 become count 3 with the record at index 2
             * selected.
             */
            public static final void saveCurrentlySelectedAssociation(Association currSelAssociation)
            {
                int oldIndex = getCurrentlySelectedIndex();
                int index = prepareCurrSelIndexForSaveIfNotValid(oldIndex);

                saveAssociationId(currSelAssociation.getAssociationId(), index);
                saveDeviceId(currSelAssociation.getDeviceId(), index);
                saveDeviceName(currSelAssociation.getDeviceName(), index);
                saveCreatedMiliseconds(currSelAssociation.getCreated(), index);
                saveModifiedMiliseconds(currSelAssociation.getModified(), index);
            }

            public static final void saveCurrentlySelectedPrimaryAssociation(
                    PrimaryAssociation currSelPrimaryAssociation)
            {
                int oldIndex = getCurrentlySelectedIndex();
                int index = prepareCurrSelIndexForSaveIfNotValid(oldIndex);

                saveAssociationId(currSelPrimaryAssociation.getAssociationId(), index);
                saveDeviceId(currSelPrimaryAssociation.getDeviceId(), index);
            }

            /**
             * Stores the prepared index as the selection so the following field writes and later
             * currently-selected reads agree on one slot.
             */
            private static int prepareCurrSelIndexForSaveIfNotValid(int oldIndex)
            {
                int goodIndex = prepareIndexForSaveIfNotValid(oldIndex);
                saveCurrentlySelectedIndex(goodIndex);
                return goodIndex;
            }

            /**
             * Turns any requested index into a writable one: a valid index is returned unchanged,
             * otherwise the count is raised and committed before returning.
             */
            private static int prepareIndexForSaveIfNotValid(int oldIndex)
            {
                int nrOfAssociations = getNrOfAssociations();

                // When AppUtils.isDefault accepts the count, the count is rewritten as 0 and the
                // selection cleared before the index is checked.
                if (AppUtils.isDefault(nrOfAssociations))
                {
                    resetNrOfAssociations();
                    nrOfAssociations = getNrOfAssociations();
                }

                boolean indexValid = associationsIndexValidityCheck(oldIndex);

                // The count is raised by exactly one for any invalid index; e.g. count 3 and index
                // 5 give count 4, and the recheck still fails, so slot 3 is used.
                if (!indexValid)
                {
                    ++nrOfAssociations;
                    saveNrOfAssociations(nrOfAssociations);
                    indexValid = associationsIndexValidityCheck(oldIndex);
                }

                int goodIndex;

                // An index equal to the old count becomes valid after the increment: count 3 and
                // index 3 give count 4 and slot 3, the same as appending.
                if (indexValid)
                    goodIndex = oldIndex;
                else
                    goodIndex = nrOfAssociations - 1;

                return goodIndex;
            }

            /**
             * Builds a fresh Association from the five stored fields; nothing is checked, so an
             * empty slot yields ids of -1, an empty name and timestamps of -1.
             */
            public static final Association getAssociationAtIndex(int index)
            {
                int associationId = getAssociationId(index);
                int deviceId = ACCOUNT_INFO_ASSOCIATION.getDeviceId(index);
                String deviceName = ACCOUNT_INFO_ASSOCIATION.getDeviceName(index);
                long created = ACCOUNT_INFO_ASSOCIATION.getCreatedMiliseconds(index);
                long modified = ACCOUNT_INFO_ASSOCIATION.getModifiedMiliseconds(index);

                return new Association(associationId, deviceId, deviceName, created, modified);
            }

        }

        /**
         * Baby profile fields stored per association index (base key plus index) with no count of
         * their own; the association count decides how many profiles exist.
         */
        public static final class DEVICE_BABY_PROFILE_INFO
        {
            public static final String FIRSTNAME = "DEVICE_BABY_PROFILE_INFO.firstname";
            public static final String GENDER = "DEVICE_BABY_PROFILE_INFO.gender";
            public static final String BIRTHDATE = "DEVICE_BABY_PROFILE_INFO.birthdate";
            public static final String PHOTO_PATH = "DEVICE_BABY_PROFILE_INFO.photo_path";

            /**
             * True when AppUtils.isNullOrEmpty rejects the value; used both to skip writing and to
             * skip applying the photo path.
             */
            private static boolean isToBeSet(String property)
            {
                return !AppUtils.isNullOrEmpty(property);
            }

            /**
             * The photo path is only applied when non-empty, so a profile without one keeps
             * whatever the BabyProfile constructor set.
             */
            public static final BabyProfile getBabyProfileAtIndex(int index)
            {
                Date birthdate = getBirthdate(index);
                String firstname = getFirstname(index);
                GenderEnum gender = getGender(index);

                BabyProfile babyProfile = new BabyProfile(firstname, gender, birthdate);

                String photoPath = getPhotoPath(index);
                if (isToBeSet(photoPath))
                    babyProfile.setPhotoPath(photoPath);

                return babyProfile;
            }

            /**
             * Gender must be non-null because saveGender calls getId on it; a null birthdate or
             * empty photo path is skipped, leaving any value already stored at that index.
             */
            public static final void saveBabyProfileAtIndex(BabyProfile babyProfile, int index)
            {
                saveFirstname(babyProfile.getFirstname(), index);
                saveBirthdate(babyProfile.getBirthdate(), index);
                saveGender(babyProfile.getGender(), index);
                String photoPath = babyProfile.getPhotoPath();
                if (isToBeSet(photoPath))
                    savePhotoPath(photoPath, index);
            }

            /**
             * Each field helper reads the selected index again; with no selection the writes go to
             * keys ending in "-1".
             */
            public static final void saveBabyProfileAtCurrentIndex(BabyProfile babyProfile)
            {
                saveCurrentlySelectedFirstname(babyProfile.getFirstname());
                saveCurrentlySelectedBirthdate(babyProfile.getBirthdate());
                saveCurrentlySelectedGender(babyProfile.getGender());
                String photoPath = babyProfile.getPhotoPath();
                if (isToBeSet(photoPath))
                    saveCurrentlySelectedPhotoPath(photoPath);
            }

            /**
             * Same assembly as getBabyProfileAtIndex but for the selected index, so with no
             * selection it reads the keys ending in "-1".
             */
            public static final BabyProfile getBabyProfileAtCurrentIndex()
            {
                BabyProfile babyProfile = new BabyProfile(getCurrentlySelectedFirstname(),
                        getCurrentlySelectedGender(), getCurrentlySelectedBirthdate());
                String photoPath = getCurrentlySelectedPhotoPath();
                if (isToBeSet(photoPath))
                    babyProfile.setPhotoPath(photoPath);
                return babyProfile;
            }

            public static String getFirstname(int index)
            {
                return SharedPreferencesSingleton.getArrayElementAsString(FIRSTNAME, index);
            }

            /**
             * A missing gender passes -1 to GenderEnum.valueById.
             */
            public static GenderEnum getGender(int index)
            {
                return GenderEnum.valueById(SharedPreferencesSingleton
                        .getArrayElementAsInt(GENDER, index));
            }

            /**
             * Returns null when no date string is stored as judged by AppUtils.isDefault, or when
             * parsing fails; parse errors are logged, not thrown.
             */
            public static Date getBirthdate(int index)
            {
                Date date = null;

                try
                {
                    String dateStr = SharedPreferencesSingleton.getArrayElementAsString(BIRTHDATE, index);
                    // The stored text must match BIRTHDATE_FORMAT, the same format saveBirthdate
                    // writes with, or parsing fails.
                    if (!AppUtils.isDefault(dateStr))
                        date = BMConstants.DateTimeConstants.BIRTHDATE_FORMAT.parse(dateStr);
                }
                catch (ParseException e)
                {
                    Log.e("error", e.getMessage(), e);
                }

                return date;
            }

            public static String getPhotoPath(int index)
            {
                return SharedPreferencesSingleton.getArrayElementAsString(PHOTO_PATH, index);
            }

            public static void saveFirstname(String firstname, int index)
            {
                SharedPreferencesSingleton.saveArrayElementAsString(FIRSTNAME, firstname, index);
            }

            /**
             * Stores the enum's numeric id, the same value getGender later passes to
             * GenderEnum.valueById.
             */
            public static void saveGender(GenderEnum gender, int index)
            {
                SharedPreferencesSingleton.saveArrayElementAsInt(GENDER, gender.getId(), index);
            }

            /**
             * A null date writes nothing, so any earlier birthdate at this index stays in place.
             */
            public static void saveBirthdate(Date birthdate, int index)
            {
                if (birthdate != null)
                {
                    SharedPreferencesSingleton.saveArrayElementAsString(BIRTHDATE,
                            BMConstants.DateTimeConstants.BIRTHDATE_FORMAT.format(birthdate), index);
                }
            }

            public static void savePhotoPath(String photoPath, int index)
            {
                SharedPreferencesSingleton.saveArrayElementAsString(PHOTO_PATH, photoPath, index);
            }

            /**
             * Each currently-selected getter and setter in this group resolves the index at call
             * time, so changing the selection redirects them at once.
             */
            public static final String getCurrentlySelectedFirstname()
            {
                return getFirstname(ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedIndex());
            }

            public static final GenderEnum getCurrentlySelectedGender()
            {
                return getGender(ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedIndex());
            }

            public static final Date getCurrentlySelectedBirthdate()
            {
                return getBirthdate(ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedIndex());
            }

            public static final String getCurrentlySelectedPhotoPath()
            {
                return getPhotoPath(ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedIndex());
            }

            public static final void saveCurrentlySelectedFirstname(String firstname)
            {
                saveFirstname(firstname, ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedIndex());
            }

            public static final void saveCurrentlySelectedGender(GenderEnum gender)
            {
                saveGender(gender, ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedIndex());
            }

            public static final void saveCurrentlySelectedBirthdate(Date birthdate)
            {
                saveBirthdate(birthdate, ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedIndex());
            }

            public static final void saveCurrentlySelectedPhotoPath(String photoPath)
            {
                savePhotoPath(photoPath, ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedIndex());
            }

            /**
             * Profile count is taken from the association count, so if that count is 0 the list is
             * empty even when profile keys remain.
             */
            public static final List<BabyProfile> getListOfBabyProfiles()
            {
                int nrOfBabyProfiles = ACCOUNT_INFO_ASSOCIATION.getNrOfAssociations();
                List<BabyProfile> babyProfiles = new ArrayList<BabyProfile>(nrOfBabyProfiles);

                for (int index = 0; index < nrOfBabyProfiles; index++)
                {
                    BabyProfile babyProfile = getBabyProfileAtIndex(index);
                    babyProfiles.add(babyProfile);
                }

                return babyProfiles;
            }

            /**
             * Reads the association count, so it must run before that count is reset or it removes
             * only the leftovers found by the firstname loop.
             */
            public static final void clearListOfBabyProfiles()
            {
                int nrOfBabyProfiles = ACCOUNT_INFO_ASSOCIATION.getNrOfAssociations();
                int index;
                for (index = 0; index < nrOfBabyProfiles; index++)
                    removeAllBabyProfilePropertiesAtIndex(index);
                // Continues while a non-empty firstname is stored at the next index, stopping at
                // the first gap.
                for (; isToBeSet(getFirstname(index)); index++)
                    removeAllBabyProfilePropertiesAtIndex(index); // also remove leftovers beyond the stored count
            }

            /**
             * Writes each profile at its list position; no count is stored, so the association
             * count must already cover these indices for getListOfBabyProfiles to see them.
             */
            public static final void saveListOfBabyProfiles(List<BabyProfile> babyProfiles)
            {
                int nrOfBabyProfiles = babyProfiles.size();
                for (int index = 0; index < nrOfBabyProfiles; index++)
                {
                    BabyProfile babyProfile = babyProfiles.get(index);
                    saveBabyProfileAtIndex(babyProfile, index);
                }
            }

            /**
             * Needs the association count still in place: if associations were cleared first, the
             * list read here is empty and nothing is removed.
             */
            public static final void removeAtIndexListOfBabyProfiles(int index)
            {
                List<BabyProfile> babyProfiles = getListOfBabyProfiles();
                if (!indexRangeNotRespected(index, babyProfiles))
                {
                    babyProfiles.remove(index);

                    clearListOfBabyProfiles();
                    saveListOfBabyProfiles(babyProfiles);
                }
            }

            /**
             * Removes all four profile keys at this index; the gender key holds an int but removal
             * works by key regardless of type.
             */
            public static void removeAllBabyProfilePropertiesAtIndex(int index)
            {
                removeArrayElementAsString(FIRSTNAME, index);
                removeArrayElementAsString(GENDER, index);
                removeArrayElementAsString(BIRTHDATE, index);
                removeArrayElementAsString(PHOTO_PATH, index);
            }

        }

        /**
         * Key names only; this class defines no accessors for them.
         */
        public static final class BabyInfo
        {
            public static final String BABY_FIRSTNAME = "BABY_FIRSTNAME";
            public static final String BABY_GENDER = "BABY_GENDER";
            public static final String BABY_BIRTHDATE = "BABY_BIRTHDATE";
            public static final String BABY_PHOTO_PATH = "BABY_PHOTO_PATH";
        }

        /**
         * Temperature display unit stored as one int, plus type codes for the range picker;
         * humidity shares this numbering.
         */
        public static final class RangeMeasure
        {
            public static final String TEMPERATURE_RANGE_MEASURE = "TEMPERATURE_RANGE_MEASURE";

            public static final int RM_HUMIDITY_TYPE = 0;
            public static final int RM_TEMPERATURE_CELSIUS_TYPE = 1;
            public static final int RM_TEMPERATURE_FAHRENHEIT_TYPE = 2;

            /**
             * Keys for the Bundle that carries a range picker's type, title, unit and limits.
             */
            public static final class RangeMeasureBundleKeys
            {
                public static final String RANGE_MEASURE = "RANGE_MEASURE";
                public static final String TITLE = "TITLE";
                public static final String VALUE_UNIT = "VALUE_UNIT";

                public static final String MAX_RANGE_VALUE = "MAX_RANGE_VALUE";
                public static final String MIN_RANGE_VALUE = "MIN_RANGE_VALUE";
                public static final String MAX_RANGE_CURRENT_VALUE = "MAX_RANGE_CURRENT_VALUE";
                public static final String MIN_RANGE_CURRENT_VALUE = "MIN_RANGE_CURRENT_VALUE";
            }

            /**
             * Bundle.getInt returns 0 for a missing key, which equals RM_HUMIDITY_TYPE, so a
             * bundle without a type is not Fahrenheit.
             */
            public static final boolean isFahrenheit(Bundle rangeMeasureBundle)
            {
                int rangeMeasure = rangeMeasureBundle.getInt(RangeMeasureBundleKeys.RANGE_MEASURE);
                if (rangeMeasure == RM_TEMPERATURE_FAHRENHEIT_TYPE)
                    return true;
                return false;
            }

            /**
             * Reads the stored unit; a missing key reads as -1 and returns false, though
             * initContext normally seeds a value first.
             */
            public static final boolean isFahrenheit()
            {
                int rangeMeasure = SharedPreferencesSingleton.getPropertyAsInt(TEMPERATURE_RANGE_MEASURE);
                if (rangeMeasure == RM_TEMPERATURE_FAHRENHEIT_TYPE)
                    return true;
                return false;
            }

        }

        /**
         * Four-digit passcode and an enabled flag kept in the separate passlock file through its
         * own editor.
         */
        public static final class PasslockModule
        {
            /**
             * Arrays passed to loadPasslockToArray and savePasslock must hold at least this many
             * elements, or indexing them throws ArrayIndexOutOfBoundsException.
             */
            public static final int NR_OF_DIGITS = 4;

            private static final String PASSCODE_ENABLED_KEY = "PASSCODE_ENABLED";

            private static final String DIGIT_1_KEY = "DIGIT_1";
            private static final String DIGIT_2_KEY = "DIGIT_2";
            private static final String DIGIT_3_KEY = "DIGIT_3";
            private static final String DIGIT_4_KEY = "DIGIT_4";

            /**
             * Positions of each digit within the caller's array.
             */
            private static final int DIGIT_1_INDEX = 0;
            private static final int DIGIT_2_INDEX = 1;
            private static final int DIGIT_3_INDEX = 2;
            private static final int DIGIT_4_INDEX = 3;

            private PasslockModule()
            {

            }

            public final static void savePasscodeEnabled(boolean passcodeEnabled)
            {
                savePlPropertyAsBoolean(PASSCODE_ENABLED_KEY, passcodeEnabled);
            }

            /**
             * A flag never stored reads as false, so the passcode counts as disabled until
             * savePasslock runs.
             */
            public final static boolean isPasscodeEnabled()
            {
                return getPlPropertyAsBoolean(PASSCODE_ENABLED_KEY);
            }

            public final static void saveDigit1(int digit)
            {
                savePlPropertyAsInt(DIGIT_1_KEY, digit);
            }

            /**
             * Stages the digit on the passlock editor without writing; it is saved by the next
             * commit on that editor, which savePasslock triggers through savePasscodeEnabled.
             */
            private final static void saveDigit1NoCommit(int digit)
            {
                savePlPropertyAsIntNoCommit(DIGIT_1_KEY, digit);
            }

            /**
             * A missing digit reads as -1.
             */
            public final static int getDigit1()
            {
                return getPlPropertyAsInt(DIGIT_1_KEY);
            }

            public final static void saveDigit2(int digit)
            {
                savePlPropertyAsInt(DIGIT_2_KEY, digit);
            }

            private final static void saveDigit2NoCommit(int digit)
            {
                savePlPropertyAsIntNoCommit(DIGIT_2_KEY, digit);
            }

            public final static int getDigit2()
            {
                return getPlPropertyAsInt(DIGIT_2_KEY);
            }

            public final static void saveDigit3(int digit)
            {
                savePlPropertyAsInt(DIGIT_3_KEY, digit);
            }

            private final static void saveDigit3NoCommit(int digit)
            {
                savePlPropertyAsIntNoCommit(DIGIT_3_KEY, digit);
            }

            public final static int getDigit3()
            {
                return getPlPropertyAsInt(DIGIT_3_KEY);
            }

            public final static void saveDigit4(int digit)
            {
                savePlPropertyAsInt(DIGIT_4_KEY, digit);
            }

            private final static void saveDigit4NoCommit(int digit)
            {
                savePlPropertyAsIntNoCommit(DIGIT_4_KEY, digit);
            }

            public final static int getDigit4()
            {
                return getPlPropertyAsInt(DIGIT_4_KEY);
            }

            /**
             * Stages four digit removals and then removes the enabled flag with a commit, so all
             * five removals reach the file in one write.
             */
            public final static void resetPasslock()
            {
                removePlPropertyNoCommit(DIGIT_1_KEY);
                removePlPropertyNoCommit(DIGIT_2_KEY);
                removePlPropertyNoCommit(DIGIT_3_KEY);
                removePlPropertyNoCommit(DIGIT_4_KEY);
                removePlProperty(PASSCODE_ENABLED_KEY);
            }

            /**
             * Copies the four stored digits into the caller's array in order; missing digits
             * appear as -1.
             */
            public final static void loadPasslockToArray(int[] digitsToRead)
            {
                digitsToRead[DIGIT_1_INDEX] = getDigit1();
                digitsToRead[DIGIT_2_INDEX] = getDigit2();
                digitsToRead[DIGIT_3_INDEX] = getDigit3();
                digitsToRead[DIGIT_4_INDEX] = getDigit4();
            }

            /**
             * Stages the four digits, then savePasscodeEnabled commits them together with the flag
             * set to true.
             */
            public final static void savePasslock(int[] digitsEntered)
            {
                saveDigit1NoCommit(digitsEntered[DIGIT_1_INDEX]);
                saveDigit2NoCommit(digitsEntered[DIGIT_2_INDEX]);
                saveDigit3NoCommit(digitsEntered[DIGIT_3_INDEX]);
                saveDigit4NoCommit(digitsEntered[DIGIT_4_INDEX]);
                savePasscodeEnabled(true);
            }

            /**
             * Passlock-file counterparts of the general accessors, with the same defaults: false
             * for booleans and -1 for ints.
             */
            public static final boolean getPlPropertyAsBoolean(String key)
            {
                return passlockSharedPreferences.getBoolean(key, false);
            }

            public static final int getPlPropertyAsInt(String key)
            {
                return passlockSharedPreferences.getInt(key, -1);
            }

            /**
             * Commits at once, so anything staged earlier on the passlock editor is written in the
             * same commit.
             */
            public static final void savePlPropertyAsBoolean(String key, boolean value)
            {
                passlockSharedPreferencesEditor.putBoolean(key, value);
                passlockSharedPreferencesEditor.commit();
            }

            public static final void removePlProperty(String key)
            {
                removePlPropertyNoCommit(key);
                passlockSharedPreferencesEditor.commit();
            }

            /**
             * Only stages the removal; it is lost unless a later commit on the passlock editor
             * follows.
             */
            public static final void removePlPropertyNoCommit(String key)
            {
                passlockSharedPreferencesEditor.remove(key);
            }

            public static final void savePlPropertyAsInt(String key, int value)
            {
                savePlPropertyAsIntNoCommit(key, value);
                passlockSharedPreferencesEditor.commit();
            }

            /**
             * Private so outside callers cannot leave a digit staged without a commit.
             */
            private static final void savePlPropertyAsIntNoCommit(String key, int value)
            {
                passlockSharedPreferencesEditor.putInt(key, value);
            }

        }

        /**
         * Key names only; this class defines no accessors for them.
         */
        public static final class ProbeBluetooth
        {
            public static final String MAC = "PROBE_BLUETOOTH.MAC";
            public static final String SECRET = "PROBE_BLUETOOTH.SECRET";
        }

        /**
         * RTMP address parts stored as three top-level keys, not indexed per association.
         */
        public static final class RTMP_URL_INFO
        {
            public static final String IP = "RTMP_URL_INFO.ip";
            public static final String PORT = "RTMP_URL_INFO.port";
            public static final String HASH = "RTMP_URL_INFO.hash";

            /**
             * Missing parts read as "" for ip and hash and -1 for the port.
             */
            public static final RtmpUrlComponents getRtmpUrl()
            {
                String ipToUse = getPropertyAsString(IP);
                int portToUse = getPropertyAsInt(PORT);
                String hashToUse = getPropertyAsString(HASH);

                return new RtmpUrlComponents(ipToUse, portToUse, hashToUse);
            }

            /**
             * Commits each part separately, three writes in all.
             */
            public static final void saveRtmpUrl(RtmpUrlComponents url)
            {
                savePropertyAsString(IP, url.getIpToUse());
                savePropertyAsInt(PORT, url.getPortToUse());
                savePropertyAsString(HASH, url.getHashToUse());
            }

        }

        /**
         * Key names only; this class defines no accessors for them.
         */
        public static final class DEVICE_PRESENCE_INFO
        {
            public final static String DEVICE_KD_HASH = "DEVICE_PRESENCE_INFO.device_kd_hash";
            public final static String DEVICE_KP_HASH = "DEVICE_PRESENCE_INFO.device_kp_hash";
            public final static String DEVICE_KL = "DEVICE_PRESENCE_INFO.device_kl";
            public final static String DEVICE_PRIVATE_IP = "DEVICE_PRESENCE_INFO.device_private_ip";
            public final static String DEVICE_PROBE_IP = "DEVICE_PRESENCE_INFO.device_probe_ip";
            public final static String DEVICE_PROXY_IP = "DEVICE_PRESENCE_INFO.device_proxy_ip";
            public final static String DEVICE_PROXY_PORT = "DEVICE_PRESENCE_INFO.device_proxy_port";
            public final static String CLIENT_IP = "DEVICE_PRESENCE_INFO.client_ip";
        }

    }

    /**
     * Static-only utility; never instantiated.
     */
    private SharedPreferencesSingleton()
    {

    }

    /**
     * Must run before any other method here; calling it again replaces both editors and reruns the
     * default seeding, which changes nothing once a unit is stored.
     */
    public static void initContext(final Context context)
    {
        SharedPreferencesSingleton.context = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        sharedPreferences = SharedPreferencesSingleton.context.getSharedPreferences(APP_SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();

        passlockSharedPreferences = SharedPreferencesSingleton.context.getSharedPreferences(APP_PASSLOCK_PREFS_NAME,
                Context.MODE_PRIVATE);
        passlockSharedPreferencesEditor = passlockSharedPreferences.edit();

        // Runs after both preference objects are assigned because it reads and writes through
        // them.
        setDefaultAttributesValues();
    }

    // Picks Fahrenheit for US locales and Celsius elsewhere when no unit is stored yet
    public static void setDefaultAttributesValues()
    {
        // The unit is only seeded when the stored value fails AppUtils.isSet, so a unit already
        // chosen survives later runs.
        if (!AppUtils.isSet(getPropertyAsInt(Keys.RangeMeasure.TEMPERATURE_RANGE_MEASURE)))
        {
            // Compares just the country code of the default locale with that of Locale.US, read
            // once at seeding time; changing the device locale later does not switch a stored
            // unit.
            if (Locale.getDefault().getCountry().equals(Locale.US.getCountry()))
                savePropertyAsInt(Keys.RangeMeasure.TEMPERATURE_RANGE_MEASURE,
                        Keys.RangeMeasure.RM_TEMPERATURE_FAHRENHEIT_TYPE);
            else
                savePropertyAsInt(Keys.RangeMeasure.TEMPERATURE_RANGE_MEASURE,
                        Keys.RangeMeasure.RM_TEMPERATURE_CELSIUS_TYPE);
        }
    }

    /**
     * True when removal at this index is impossible: empty list, negative index or index >= size,
     * e.g. size 3 with index 3.
     */
    private static boolean indexRangeNotRespected(int index, List<?> list)
    {
        return list.isEmpty() || index < 0 || list.size() <= index;
    }

    /**
     * Missing keys read as the empty string.
     */
    public final static String getPropertyAsString(String key)
    {
        return sharedPreferences.getString(key, "");
    }

    /**
     * Synchronized on the class, so two synchronized saves never interleave their put and commit
     * on the shared editor; commit writes to storage synchronously and its boolean result is not
     * checked.
     */
    public synchronized static final void savePropertyAsString(String key, String value)
    {
        sharedPreferencesEditor.putString(key, value);
        sharedPreferencesEditor.commit();
    }

    /**
     * Missing keys read as -1L.
     */
    public final static long getPropertyAsLong(String key)
    {
        return sharedPreferences.getLong(key, -1L);
    }

    public synchronized static final void savePropertyAsLong(String key, long value)
    {
        sharedPreferencesEditor.putLong(key, value);
        sharedPreferencesEditor.commit();
    }

    /**
     * Missing keys read as -1, which the code here treats as "not set", e.g. for the selected
     * index.
     */
    public final static int getPropertyAsInt(String key)
    {
        return sharedPreferences.getInt(key, -1);
    }

    /**
     * Same put-then-commit pattern as savePropertyAsString; the value is on storage when this
     * returns.
     */
    public synchronized static final void savePropertyAsInt(String key, int value)
    {
        sharedPreferencesEditor.putInt(key, value);
        sharedPreferencesEditor.commit();
    }

    /**
     * Missing keys read as false.
     */
    public final static boolean getPropertyAsBoolean(String key)
    {
        return sharedPreferences.getBoolean(key, false);
    }

    public synchronized static final void savePropertyAsBoolean(String key, boolean value)
    {
        sharedPreferencesEditor.putBoolean(key, value);
        sharedPreferencesEditor.commit();
    }

    /**
     * Tells a missing key apart from one stored with the default value, which the typed getters
     * cannot do.
     */
    public final static boolean hasProperty(String key)
    {
        return sharedPreferences.contains(key);
    }

    /**
     * Removes the key whatever type its value has, committing immediately.
     */
    public final static void removePropertyWithKey(String key)
    {
        sharedPreferencesEditor.remove(key);
        sharedPreferencesEditor.commit();
    }

    /**
     * Usable for any value type, since removal is by key only.
     */
    public final static void removeArrayElementAsString(String key, int index)
    {
        String arrayKey = formatKeyWithArrayIndex(key, index);
        removePropertyWithKey(arrayKey);
    }

    /**
     * The indexed helpers below all build the key the same way and then delegate to the matching
     * top-level accessor, inheriting its default.
     */
    public final static String getArrayElementAsString(String key, int index)
    {
        String arrayKey = formatKeyWithArrayIndex(key, index);
        return getPropertyAsString(arrayKey);
    }

    public synchronized static final void saveArrayElementAsString(String key, String value, int index)
    {
        String arrayKey = formatKeyWithArrayIndex(key, index);
        savePropertyAsString(arrayKey, value);
    }

    public final static long getArrayElementAsLong(String key, int index)
    {
        String arrayKey = formatKeyWithArrayIndex(key, index);
        return getPropertyAsLong(arrayKey);
    }

    public synchronized static final void saveArrayElementAsLong(String key, long value, int index)
    {
        String arrayKey = formatKeyWithArrayIndex(key, index);
        savePropertyAsLong(arrayKey, value);
    }

    /**
     * Missing elements read as -1, the default of getPropertyAsInt.
     */
    public final static int getArrayElementAsInt(String key, int index)
    {
        String arrayKey = formatKeyWithArrayIndex(key, index);
        return getPropertyAsInt(arrayKey);
    }

    public synchronized static final void saveArrayElementAsInt(String key, int value, int index)
    {
        String arrayKey = formatKeyWithArrayIndex(key, index);
        savePropertyAsInt(arrayKey, value);
    }

    public final static boolean getArrayElementAsBoolean(String key, int index)
    {
        String arrayKey = formatKeyWithArrayIndex(key, index);
        return getPropertyAsBoolean(arrayKey);
    }

    public synchronized static final void saveArrayElementAsBoolean(String key, boolean value, int index)
    {
        String arrayKey = formatKeyWithArrayIndex(key, index);
        savePropertyAsBoolean(arrayKey, value);
    }

    /**
     * Plain concatenation with no separator: base "DEVICE_BABY_PROFILE_INFO.firstname" and index 0
     * give "DEVICE_BABY_PROFILE_INFO.firstname0", and index -1 gives "...firstname-1".
     */
    private static String formatKeyWithArrayIndex(String baseKey, int index)
    {
        return baseKey + index;
    }

}
