/*
 * Turns integer status codes into named constants and back. valueByStatus scans the cached
 * ALL_VALUES array for a matching status and returns null for codes that have no constant.
 * getTextResId gives an Android string resource for display, set here only for AUTHFAILED; every
 * other constant carries -1. Codes used are 0, 100, a run from 200 to 330 with gaps, 2551 to 2558,
 * 9000 and 10000.
 */
package com.cyroren.withbaby.common.error;

import com.cyroren.withbaby.R;

public enum JsonErrorCodesEnum {

    /**
     * Status 0; like every constant built with one argument, its textResId is -1.
     */
    OK(0),

    /**
     * The only constant built with the two-argument constructor, so the only one whose
     * getTextResId returns a real resource, the same ERROR_AUTHFAILED string that
     * EventCaseEnum.WS_AUTHENTICATION_FAILED_ERROR uses.
     */
    AUTHFAILED(100, R.string.ERROR_AUTHFAILED),
    /**
     * The numbering from here has gaps (203, 224, 239, 299, 323 to 325 among others), and
     * valueByStatus returns null for any of them.
     */
    WRONGMEASCATEGORY(200),
    WRONGDATE(201),
    WRONGMEASNATURE(202),
    WRONGASSOCCTXID(204),
    NOTYETASSOCIATED(205),
    WRONGMEASURES(206),
    WRONGREMOTEADDRESS(207),
    NOASSOCCTXAVAILABLE(208),
    REPOALREADYPRESENT(209),
    USERHASNOMEASURE(210),
    WRONGMEASUNIT(211),
    WRONGMEASATTRIB(212),
    WRONGSESSIONDATA(213),
    WRONGPERM(214),
    ASSOCDELERROR(215),
    WRONGASSOCIATIONPARAMS(216),
    EMAILACCOUNTNOTFOUND(217),
    SESSIONDATANOTFOUND(218),
    MEASDELERROR(219),
    WRONGMEASGRPID(220),
    WRONGMEASID(221),
    USERDELERROR(222),
    WRONGTARGETPARAMS(223),
    ILLEGALMEASURE(225),
    ACCOUNTDELERROR(226),
    ALREADYEXIST(227),
    WRONGUSERPARAMS(228),
    USERALREADYEXIST(229),
    WRONGSHAREID(230),
    SHARINGDELERROR(231),
    SHARINGGETERROR(232),
    ACCOUNTCREATERROR(233),
    WRONGACCOUNTPARAMS(234),
    WRONGMACADDRESS(235),
    ASSOCSTATEUNKNOWN(236),
    DEVASSOCERROR(237),
    WRONGACCOUNTID(238),
    WRONGTZNAME(240),
    WRONGASSOCID(241),
    WRONGOFFSET(242),
    WRONGDEVICEID(243),
    WRONGLIMIT(244),
    MISSING(245),
    WRONGMEASTYPE(246),
    WRONGUSERID(247),
    WRONGDEVICETYPE(248),
    WRONGDATEFORMAT(249),
    WRONGSESSIONID(250),
    NODATAFOUND(251),
    WRONGBATTERYLVL(252),
    ACCOUNTSUSPENDED(253),
    NOREPOUSER(254),
    EMANCIPATIONERROR(255),
    TOOMANYUSERS(256),
    ALREADYACTIVATED(257),
    WRONGMAINTDATA(258),
    TOOMANYASSOCIATIONS(259),
    WRONGDEVTYPE(260),
    NOPRIMARYUSER(261),
    USERISPRIMARY(262),
    WRONGSESSIONTYPE(263),
    WRONGEMAIL(264),
    TOOBIG(265),
    WRONGSECRET(266),
    WRONGFW(267),
    ACCOUNTACTIVATIONERROR(268),
    USERCREATEERROR(269),
    USERUPDATEERROR(270),
    WRONGBLINDCODE(271),
    WRONGSHARINGPARAMS(272),
    NOPWDUPDATECODE(273),
    MEASNOTSHARED(274),
    WRONGSESSIONDURATION(275),
    WRONGASSOCNAME(276),
    UNAUTHORIZED(277),
    FILEERROR(278),
    NOHEIGHT(279),
    ACCOUNTUPDATEERROR(280),
    MEASUPDATEERROR(281),
    ASSOCUPDATEERROR(282),
    WRONGTOKEN(283),
    WRONGAPPLI(284),
    WRONGVERSION(285),
    WRONGRELATION(286),
    WRONGAPPLICATIONTYPE(287),
    WRONGAPPLICATIONCTX(288),
    TOOMANYSHARINGS(289),
    WRONGCONTEXT(290),
    IPUSHERROR(291),
    TWITTERROR(292),
    WRONGURL(293),
    NOSUBSCRIPTION(294),
    WRONGPUBLICKEY(295),
    TOOMANYPUBLICKEYS(296),
    WRONGCONSUMER(297),
    PUSHERROR(298),
    WRONGIMPEDANCEMETER(300),
    WRONGBEHAVIOUR(301),
    WRONGLANG(302),
    WRONGDEBUG(303),
    WRONGCOMMENT(304),
    TOOMANYPROFILES(305),
    UPDATEERROR(306),
    TOOMANYDEVICE(307),
    NODEVICECONF(308),
    WRONGRESOURCETYPE(309),
    WRONGACLTYPE(310),
    WRONG_G_ADJUST(311),
    WRONGFILTER(312),
    WRONG_SHARINGCLIENTID(313),
    WRONG_SHARINGSERVERID(314),
    NOSHARINGS(315),
    WRONG_SHARINGAPPROVAL(316),
    SHARINGUPDATEERROR(317),
    PROASSOCIATIONMISMATCH(318),
    ASSOCDELETEDNONPROS(319),
    WRONGLASTUSEDDATE(320),
    WRONGTYPE(321),
    MEASDELLASTERROR(322),
    UNKNOWN_MEASGRP(326),
    UNKNOWN_ACCOUNT(327),
    UNKNOWN_DEVUSER(328),
    UNKNOWN_ASSOCIATION(329),
    UNKNOWN_DEVICE(330),

    UNAVAILABLE(2551),
    DBERROR(2552),
    EMPTYREQUEST(2553),
    NOTIMPLEMENTED(2554),
    UNSPECIFIED(2555),
    APACHE_ERROR(2556),
    JSON_ERROR(2557),
    SESSIOND(2558),

    /**
     * Declared before 9000, so statuses are not in ascending order; valueByStatus does not depend
     * on order because it checks every entry until one matches.
     */
    NOOP(10000),
    INVALIDRESPONSE(9000);

    /**
     * Cached once because values() returns a new array on each call, which this lookup would
     * otherwise repeat for every status.
     */
    public final static JsonErrorCodesEnum[] ALL_VALUES = values();

    /**
     * Linear scan returning the first constant whose status equals the argument, or null for an
     * unlisted code; for example valueByStatus(203) returns null while valueByStatus(204) returns
     * WRONGASSOCCTXID.
     */
    public static final JsonErrorCodesEnum valueByStatus(int status) {
        for (JsonErrorCodesEnum jece : ALL_VALUES) {
            if (jece.getStatus() == status) {
                return jece;
            }
        }

        return null;
    }

    private final int status;
    private final int textResId;

    JsonErrorCodesEnum(int status, int textResId) {
        this.status = status;
        this.textResId = textResId;
    }

    /**
     * Stores -1 to mark that no string resource is attached.
     */
    JsonErrorCodesEnum(int status) {
        this.status = status;
        this.textResId = -1;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns -1 for every constant except AUTHFAILED, so callers must test for -1 before passing
     * the value to a resource lookup.
     */
    public int getTextResId() {
        return textResId;
    }
}
