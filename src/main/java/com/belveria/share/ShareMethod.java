/*
 * Lists the ways content can be shared and maps each one to a stable integer code and to its icon
 * and label resources. Codes are grouped by tens: 0 is plain text, 10 and 11 are KML, 20 and 21
 * are GPX, 30 and 31 are social, and 40 and 41 are link and QR code. In the KML and GPX pairs, the
 * first code opens and the second sends.
 */
package com.belveria.share;

import com.fenvelin.libs.ui.R;

public enum ShareMethod {
    Text, OpenKml, SendKml, OpenGpx, SendGpx, CopyLink, QrCode, SocialMedia, InstagramOnly;

    /**
     * toInt and toEnum are exact inverses for all nine constants, so a code can be stored and read
     * back. -1 is reached only by a constant with no case here. A null argument throws
     * NullPointerException at the switch.
     */
    public static int toInt(ShareMethod method){
        switch (method){
            case Text :
                return 0;
            case OpenKml:
                return 10;
            case SendKml:
                return 11;
            case OpenGpx:
                return 20;
            case SendGpx:
                return 21;
            case CopyLink:
                return 40;
            case QrCode:
                return 41;
            case InstagramOnly:
                return 31;
            case SocialMedia:
                return 30;
            default:
                return -1;
        }
    }

    /**
     * Unknown codes, such as 12 or -1, return null, so callers must handle a missing method.
     */
    public static ShareMethod toEnum(int method){

        switch (method){
            case 0 :
                return Text;
            case 10:
                return OpenKml;
            case 11:
                return SendKml;
            case 20:
                return OpenGpx;
            case 21:
                return SendGpx;
            case 40:
                return CopyLink;
            case 41:
                return QrCode;
            case 31:
                return InstagramOnly;
            case 30:
                return SocialMedia;
            default:
                return null;
        }
    }


    /**
     * Text takes its share icon from the imported library R class, and the others use the app's R.
     * SocialMedia and InstagramOnly have no case and get the empty-file icon.
     */
    public static int toIconRes(ShareMethod method){

        switch (method){
            case Text :
                return R.drawable.ic_share_black_24dp;
            case OpenKml:
                return com.fenvelin.apps.belveria.R.drawable.ic_file_kml_black_24dp;
            case SendKml:
                return com.fenvelin.apps.belveria.R.drawable.ic_send_kml_black_24dp;
            case OpenGpx:
                return com.fenvelin.apps.belveria.R.drawable.ic_file_gpx_black_24dp;
            case SendGpx:
                return com.fenvelin.apps.belveria.R.drawable.ic_send_gpx_black_24dp;
            case CopyLink:
                return com.fenvelin.apps.belveria.R.drawable.ic_baseline_link_black_24dp;
            case QrCode:
                return com.fenvelin.apps.belveria.R.drawable.ic_qrcode_eg;
            default:
                return com.fenvelin.apps.belveria.R.drawable.ic_file_empty;
        }
    }

    /**
     * SocialMedia and InstagramOnly fall through to the generic share string, while Text uses
     * word_share.
     */
    public static int toStringRes(ShareMethod method){
        switch (method){
            case Text :
                return com.fenvelin.apps.belveria.R.string.word_share;
            case OpenKml:
                return com.fenvelin.apps.belveria.R.string.share_open_kml;
            case SendKml:
                return com.fenvelin.apps.belveria.R.string.share_send_kml;
            case OpenGpx:
                return com.fenvelin.apps.belveria.R.string.share_open_gpx;
            case SendGpx:
                return com.fenvelin.apps.belveria.R.string.share_send_gpx;
            case CopyLink:
                return com.fenvelin.apps.belveria.R.string.share_copy_link;
            case QrCode:
                return com.fenvelin.apps.belveria.R.string.share_qrcode;
            default:
                return com.fenvelin.apps.belveria.R.string.share;
        }
    }
}
