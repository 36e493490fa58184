/*
 * Defines the numeric status codes that webservice responses report, as int constants on a class
 * that cannot be instantiated. Zero means success, 100 is authentication failure, and request
 * errors sit in the 200s and 300s. Server-side errors use the 2551 to 2558 block, and 9000 is a
 * miscellaneous code. The class holds no state and has no methods, so callers just compare a
 * received code against these fields.
 */
package com.cyroren.withbaby.common.error;

/**
 * List of standard status codes returned by webservices
 *
 */
public class WsStatusCodes
{
    /**
     * The private constructor stops anyone creating an instance, so the class is used only through
     * its static fields. Every field is a static final int set from a literal, which makes it a
     * compile-time constant. Java copies such values into each class that uses them, so after
     * changing a number here, every dependent class must be recompiled or it keeps the old value.
     */
    private WsStatusCodes() {}

    /**
     * Zero is the only success value here. Every other constant in the class is non-zero, so a
     * check against this field alone separates success from every listed error.
     */
    public static final int GEN_WS_STATUSCODE_OK_ID = 0;
    /**
     * At 10000 this code lies outside every numbered block in the class. Code that sorts codes by
     * range, such as 2XX, 3XX or 25XX, needs to test for it on its own.
     */
    public static final int GEN_WS_STATUSCODE_NOOP_ID = 10000;
    /**
     * This value, 201, is declared before 200, so the fields are not in numeric order. When adding
     * a code, search by value rather than relying on position to avoid reusing a number. As
     * declared, no two fields share a value.
     */
    public static final int GEN_WS_STATUSCODE_WRONGDATE_ID = 201;
    public static final int GEN_WS_STATUSCODE_WRONGMEASCATEGORY_ID = 200;
    public static final int GEN_WS_STATUSCODE_WRONGMEASNATURE_ID = 202;
    /**
     * The 200 block skips 203, and 205 is declared just above 204, so the order here differs from
     * the numeric order again.
     */
    public static final int GEN_WS_STATUSCODE_NOTYETASSOCIATED_ID = 205;
    public static final int GEN_WS_STATUSCODE_WRONGASSOCCTXID_ID = 204;
    public static final int GEN_WS_STATUSCODE_WRONGMEASURES_ID = 206;
    public static final int GEN_WS_STATUSCODE_WRONGREMOTEADDRESS_ID = 207;
    public static final int GEN_WS_STATUSCODE_NOASSOCCTXAVAILABLE_ID = 208;
    public static final int GEN_WS_STATUSCODE_REPOALREADYPRESENT_ID = 209;
    public static final int GEN_WS_STATUSCODE_USERHASNOMEASURE_ID = 210;
    public static final int GEN_WS_STATUSCODE_WRONGMEASUNIT_ID = 211;
    public static final int GEN_WS_STATUSCODE_WRONGMEASATTRIB_ID = 212;
    public static final int GEN_WS_STATUSCODE_WRONGSESSIONDATA_ID = 213;
    public static final int GEN_WS_STATUSCODE_WRONGPERM_ID = 214;
    public static final int GEN_WS_STATUSCODE_ASSOCDELERROR_ID = 215;
    public static final int GEN_WS_STATUSCODE_WRONGASSOCIATIONPARAMS_ID = 216;
    public static final int GEN_WS_STATUSCODE_EMAILACCOUNTNOTFOUND_ID = 217;
    public static final int GEN_WS_STATUSCODE_SESSIONDATANOTFOUND_ID = 218;
    public static final int GEN_WS_STATUSCODE_MEASDELERROR_ID = 219;
    public static final int GEN_WS_STATUSCODE_WRONGMEASGRPID_ID = 220;
    public static final int GEN_WS_STATUSCODE_WRONGMEASID_ID = 221;
    public static final int GEN_WS_STATUSCODE_USERDELERROR_ID = 222;
    public static final int GEN_WS_STATUSCODE_WRONGTARGETPARAMS_ID = 223;
    /**
     * The value 224 is not assigned anywhere in this class. This constant jumps from 223 straight
     * to 225.
     */
    public static final int GEN_WS_STATUSCODE_ILLEGALMEASURE_ID = 225;
    public static final int GEN_WS_STATUSCODE_ACCOUNTDELERROR_ID = 226;
    public static final int GEN_WS_STATUSCODE_ALREADYEXIST_ID = 227;
    public static final int GEN_WS_STATUSCODE_WRONGUSERPARAMS_ID = 228;
    public static final int GEN_WS_STATUSCODE_USERALREADYEXIST_ID = 229;
    public static final int GEN_WS_STATUSCODE_WRONGSHAREID_ID = 230;
    public static final int GEN_WS_STATUSCODE_SHARINGDELERROR_ID = 231;
    public static final int GEN_WS_STATUSCODE_SHARINGGETERROR_ID = 232;
    public static final int GEN_WS_STATUSCODE_ACCOUNTCREATERROR_ID = 233;
    public static final int GEN_WS_STATUSCODE_WRONGACCOUNTPARAMS_ID = 234;
    public static final int GEN_WS_STATUSCODE_WRONGMACADDRESS_ID = 235;
    public static final int GEN_WS_STATUSCODE_ASSOCSTATEUNKNOWN_ID = 236;
    public static final int GEN_WS_STATUSCODE_DEVASSOCERROR_ID = 237;
    public static final int GEN_WS_STATUSCODE_WRONGACCOUNTID_ID = 238;
    /**
     * The value 239 is unassigned in this class, so the 200 block is not contiguous. A loop over
     * 200 to 298 would meet values that match no constant here.
     */
    public static final int GEN_WS_STATUSCODE_WRONGTZNAME_ID = 240;
    public static final int GEN_WS_STATUSCODE_WRONGASSOCID_ID = 241;
    public static final int GEN_WS_STATUSCODE_WRONGOFFSET_ID = 242;
    /**
     * This field is 243, while the constant holding 248 is named WRONGDEVICETYPE and the one
     * holding 260 is WRONGDEVTYPE. Despite the similar names they are distinct values, so a
     * comparison written against one will not match the other.
     */
    public static final int GEN_WS_STATUSCODE_WRONGDEVICEID_ID = 243;
    public static final int GEN_WS_STATUSCODE_WRONGLIMIT_ID = 244;
    public static final int GEN_WS_STATUSCODE_MISSING_ID = 245;
    public static final int GEN_WS_STATUSCODE_WRONGMEASTYPE_ID = 246;
    public static final int GEN_WS_STATUSCODE_WRONGUSERID_ID = 247;
    public static final int GEN_WS_STATUSCODE_WRONGDEVICETYPE_ID = 248;
    public static final int GEN_WS_STATUSCODE_WRONGDATEFORMAT_ID = 249;
    public static final int GEN_WS_STATUSCODE_WRONGSESSIONID_ID = 250;
    public static final int GEN_WS_STATUSCODE_NODATAFOUND_ID = 251;
    public static final int GEN_WS_STATUSCODE_WRONGBATTERYLVL_ID = 252;
    public static final int GEN_WS_STATUSCODE_ACCOUNTSUSPENDED_ID = 253;
    public static final int GEN_WS_STATUSCODE_NOREPOUSER_ID = 254;
    public static final int GEN_WS_STATUSCODE_EMANCIPATIONERROR_ID = 255;
    public static final int GEN_WS_STATUSCODE_TOOMANYUSERS_ID = 256;
    public static final int GEN_WS_STATUSCODE_ALREADYACTIVATED_ID = 257;
    public static final int GEN_WS_STATUSCODE_WRONGMAINTDATA_ID = 258;
    public static final int GEN_WS_STATUSCODE_TOOMANYASSOCIATIONS_ID = 259;
    public static final int GEN_WS_STATUSCODE_WRONGDEVTYPE_ID = 260;
    public static final int GEN_WS_STATUSCODE_NOPRIMARYUSER_ID = 261;
    public static final int GEN_WS_STATUSCODE_USERISPRIMARY_ID = 262;
    public static final int GEN_WS_STATUSCODE_WRONGSESSIONTYPE_ID = 263;
    public static final int GEN_WS_STATUSCODE_WRONGEMAIL_ID = 264;
    public static final int GEN_WS_STATUSCODE_TOOBIG_ID = 265;
    public static final int GEN_WS_STATUSCODE_WRONGSECRET_ID = 266;
    public static final int GEN_WS_STATUSCODE_WRONGFW_ID = 267;
    public static final int GEN_WS_STATUSCODE_ACCOUNTACTIVATIONERROR_ID = 268;
    public static final int GEN_WS_STATUSCODE_USERCREATEERROR_ID = 269;
    public static final int GEN_WS_STATUSCODE_USERUPDATEERROR_ID = 270;
    public static final int GEN_WS_STATUSCODE_WRONGBLINDCODE_ID = 271;
    public static final int GEN_WS_STATUSCODE_WRONGSHARINGPARAMS_ID = 272;
    public static final int GEN_WS_STATUSCODE_NOPWDUPDATECODE_ID = 273;
    public static final int GEN_WS_STATUSCODE_MEASNOTSHARED_ID = 274;
    public static final int GEN_WS_STATUSCODE_WRONGSESSIONDURATION_ID = 275;
    public static final int GEN_WS_STATUSCODE_WRONGASSOCNAME_ID = 276;
    public static final int GEN_WS_STATUSCODE_UNAUTHORIZED_ID = 277;
    public static final int GEN_WS_STATUSCODE_FILEERROR_ID = 278;
    public static final int GEN_WS_STATUSCODE_NOHEIGHT_ID = 279;
    public static final int GEN_WS_STATUSCODE_ACCOUNTUPDATEERROR_ID = 280;
    public static final int GEN_WS_STATUSCODE_MEASUPDATEERROR_ID = 281;
    public static final int GEN_WS_STATUSCODE_ASSOCUPDATEERROR_ID = 282;
    public static final int GEN_WS_STATUSCODE_WRONGTOKEN_ID = 283;
    public static final int GEN_WS_STATUSCODE_WRONGAPPLI_ID = 284;
    public static final int GEN_WS_STATUSCODE_WRONGVERSION_ID = 285;
    public static final int GEN_WS_STATUSCODE_WRONGRELATION_ID = 286;
    public static final int GEN_WS_STATUSCODE_WRONGAPPLICATIONTYPE_ID = 287;
    public static final int GEN_WS_STATUSCODE_WRONGAPPLICATIONCTX_ID = 288;
    public static final int GEN_WS_STATUSCODE_TOOMANYSHARINGS_ID = 289;
    public static final int GEN_WS_STATUSCODE_WRONGCONTEXT_ID = 290;
    public static final int GEN_WS_STATUSCODE_IPUSHERROR_ID = 291;
    public static final int GEN_WS_STATUSCODE_TWITTERROR_ID = 292;
    public static final int GEN_WS_STATUSCODE_WRONGURL_ID = 293;
    public static final int GEN_WS_STATUSCODE_NOSUBSCRIPTION_ID = 294;
    public static final int GEN_WS_STATUSCODE_WRONGPUBLICKEY_ID = 295;
    public static final int GEN_WS_STATUSCODE_TOOMANYPUBLICKEYS_ID = 296;
    public static final int GEN_WS_STATUSCODE_WRONGCONSUMER_ID = 297;
    public static final int GEN_WS_STATUSCODE_PUSHERROR_ID = 298;
    /**
     * Value 301 is declared ahead of 300, and 299 is unused, so the 300 block also begins out of
     * numeric order.
     */
    public static final int GEN_WS_STATUSCODE_WRONGBEHAVIOUR_ID = 301;
    public static final int GEN_WS_STATUSCODE_WRONGIMPEDANCEMETER_ID = 300;
    public static final int GEN_WS_STATUSCODE_WRONGLANG_ID = 302;

    /**
     * Codes 303 to 322 continue the 300 block in strict sequence, each one greater than the last.
     */
    public static final int GEN_WS_STATUSCODE_WRONGDEBUG_ID = 303;
    public static final int GEN_WS_STATUSCODE_WRONGCOMMENT_ID = 304;
    public static final int GEN_WS_STATUSCODE_TOOMANYPROFILES_ID = 305;
    public static final int GEN_WS_STATUSCODE_UPDATEERROR_ID = 306;
    public static final int GEN_WS_STATUSCODE_TOOMANYDEVICE_ID = 307;
    public static final int GEN_WS_STATUSCODE_NODEVICECONF_ID = 308;
    public static final int GEN_WS_STATUSCODE_WRONGRESOURCETYPE_ID = 309;
    public static final int GEN_WS_STATUSCODE_WRONGACLTYPE_ID = 310;
    public static final int GEN_WS_STATUSCODE_WRONG_G_ADJUST_ID = 311;
    public static final int GEN_WS_STATUSCODE_WRONGFILTER_ID = 312;
    public static final int GEN_WS_STATUSCODE_WRONG_SHARINGCLIENTID_ID = 313;
    public static final int GEN_WS_STATUSCODE_WRONG_SHARINGSERVERID_ID = 314;
    public static final int GEN_WS_STATUSCODE_NOSHARINGS_ID = 315;
    public static final int GEN_WS_STATUSCODE_WRONG_SHARINGAPPROVAL_ID = 316;
    public static final int GEN_WS_STATUSCODE_SHARINGUPDATEERROR_ID = 317;
    public static final int GEN_WS_STATUSCODE_PROASSOCIATIONMISMATCH_ID = 318;
    public static final int GEN_WS_STATUSCODE_ASSOCDELETEDNONPROS_ID = 319;
    public static final int GEN_WS_STATUSCODE_WRONGLASTUSEDDATE_ID = 320;
    public static final int GEN_WS_STATUSCODE_WRONGTYPE_ID = 321;
    public static final int GEN_WS_STATUSCODE_MEASDELLASTERROR_ID = 322;

    /**
     * The values 323, 324 and 325 are unassigned here, so this group of UNKNOWN codes starts at
     * 326 and runs without gaps to 330.
     */
    public static final int GEN_WS_STATUSCODE_UNKNOWN_MEASGRP_ID = 326;
    public static final int GEN_WS_STATUSCODE_UNKNOWN_ACCOUNT_ID = 327;
    public static final int GEN_WS_STATUSCODE_UNKNOWN_DEVUSER_ID = 328;
    public static final int GEN_WS_STATUSCODE_UNKNOWN_ASSOCIATION_ID = 329;
    public static final int GEN_WS_STATUSCODE_UNKNOWN_DEVICE_ID = 330;

    /**
     * At 100, this code sits below both error blocks, so range tests on the 200s or 300s never
     * include it.
     */
    public static final int GEN_WS_STATUSCODE_AUTHFAILED_ID = 100;

    /**
     * 25XX: Server side
     */
    public static final int GEN_WS_STATUSCODE_UNAVAILABLE_ID = 2551;
    /**
     * The server-side block runs from 2551 to 2558 with no gaps. It is declared right after the
     * 25XX javadoc, which attaches only to the field just below that comment.
     */
    public static final int GEN_WS_STATUSCODE_DBERROR_ID = 2552;
    public static final int GEN_WS_STATUSCODE_EMPTYREQUEST_ID = 2553;
    public static final int GEN_WS_STATUSCODE_NOTIMPLEMENTED_ID = 2554;
    public static final int GEN_WS_STATUSCODE_UNSPECIFIED_ID = 2555;
    /**
     * This field and the next one lack the _ID suffix that the other fields carry. A search by
     * that suffix will miss them, even though their values 2556 and 2557 fall inside the
     * server-side block.
     */
    public static final int GEN_WS_STATUSCODE_APACHE_ERROR = 2556;
    public static final int GEN_WS_STATUSCODE_JSON_ERROR = 2557;
    /**
     * At 2558, this is the highest value in the 25XX block. The only larger codes in the class are
     * 9000 and 10000.
     */
    public static final int GEN_WS_STATUSCODE_SESSIOND_ID = 2558;

    /**
     * 90XX: Misc.
     */
    public static final int GEN_WS_STATUSCODE_INVALIDRESPONSE_ID = 9000;
}
