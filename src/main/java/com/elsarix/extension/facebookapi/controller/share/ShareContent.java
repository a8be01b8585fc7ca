package com.elsarix.extension.facebookapi.controller.share;

import android.graphics.Bitmap;
import android.net.Uri;

import com.elsarix.core.utils.FREUtils;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.List;

public class ShareContent
{
    public static final String TAG = ShareContent.class.getSimpleName();


    public ShareContent()
    {
    }


    /**
     * Only the four TYPE_ constants match. Any other contentType, including the empty default,
     * returns null.
     */
    public com.facebook.share.model.ShareContent toShareContent()
    {
        com.facebook.share.model.ShareContent shareContent = null;

        if (ShareContent.TYPE_LINK_CONTENT.equals( contentType ))
            shareContent = buildLinkContent();
        else if (ShareContent.TYPE_PHOTO_CONTENT.equals( contentType ))
            shareContent = buildPhotoContent();
        else if (ShareContent.TYPE_VIDEO_CONTENT.equals( contentType ))
            shareContent = buildVideoContent();
        else if (ShareContent.TYPE_MEDIA_CONTENT.equals( contentType ))
            shareContent = buildMediaContent();

        return shareContent;
    }


    private com.facebook.share.model.ShareContent buildLinkContent()
    {
        ShareLinkContent result = null;
        // Link content is built only when ShareDialog reports it can show links; otherwise this
        // returns null. Unlike the other builders there is no try/catch here, so a builder
        // exception reaches the caller.
        if (ShareDialog.canShow( ShareLinkContent.class ))
        {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();

            // Each field is set only when non-null, leaving the SDK's defaults for the rest.
            if (contentDescription != null) builder.setContentDescription( contentDescription );
            if (contentTitle != null) builder.setContentTitle( contentTitle );
            if (imageUrl != null) builder.setImageUrl( Uri.parse( imageUrl ) );
            if (quote != null) builder.setQuote( quote );

            // Common fields are applied after the type-specific ones, just before build.
            setCommonBuilderContent( builder );

            result = builder.build();
        }

        return result;
    }


    private com.facebook.share.model.ShareContent buildPhotoContent()
    {
        com.facebook.share.model.ShareContent result = null;
        try
        {
            SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
            // URL photos are added before bitmap photos, so that is their order in the content.
            if (imageUrls != null)
            {
                for (String url : imageUrls)
                {
                    //prefix for local file
                    if( url.substring(0, 1).equals("/")){
                        url="file://"+url;
                    }
                    SharePhoto sharePhoto = new SharePhoto.Builder().setImageUrl( Uri.parse( url ) ).build();
                    builder.addPhoto( sharePhoto );
                }
            }
            if (bitmaps != null)
            {
                for (Bitmap bitmap : bitmaps)
                {
                    SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap( bitmap ).build();
                    builder.addPhoto( sharePhoto );
                }
            }

            setCommonBuilderContent( builder );

            result = builder.build();
        }
        catch (Exception e)
        {
            // Any failure leaves result null, which the controllers treat as not showable.
            e.printStackTrace();
        }

        return result;
    }


    private com.facebook.share.model.ShareContent buildVideoContent()
    {
        com.facebook.share.model.ShareContent result = null;
        try
        {
            ShareVideoContent.Builder builder = new ShareVideoContent.Builder();
            if (videoUrl != null)
            {
                //prefix for local file
                if (videoUrl.substring(0, 1).equals("/") ) {
                    videoUrl = "file://" + videoUrl;
                }
                // The video is passed as a local URL, not as a remote one.
                ShareVideo video = new ShareVideo.Builder().setLocalUrl( Uri.parse( videoUrl ) ).build();
                builder.setVideo( video );
            }
            // The preview is made only from a bitmap; there is no URL form.
            if (previewPhoto != null)
                builder.setPreviewPhoto( new SharePhoto.Builder().setBitmap( previewPhoto ).build() );

            setCommonBuilderContent( builder );

            result = builder.build();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Mixes photos and videos in one piece of content: image URLs first, then bitmaps, then video
     * URLs. The prefix and failure rules are the same as for photo content.
     */
    public com.facebook.share.model.ShareContent buildMediaContent()
    {
        com.facebook.share.model.ShareContent result = null;
        try
        {
            ShareMediaContent.Builder builder = new ShareMediaContent.Builder();

            if (imageUrls != null)
            {
                for (String url : imageUrls)
                {
                    //prefix for local file
                    if( url.substring(0, 1).equals("/")){
                        url="file://"+url;
                    }
                     SharePhoto sharePhoto =  new SharePhoto.Builder().setImageUrl( Uri.parse( url ) ).build();
                    builder.addMedium( sharePhoto );
                }
            }
            if (bitmaps != null)
            {
                for (Bitmap bitmap : bitmaps)
                {
                    SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap( bitmap ).build();
                    builder.addMedium( sharePhoto );
                }
            }
            // As with images, only the loop variable is prefixed, so videoUrls keeps its original
            // strings.
            if (videoUrls != null)
            {
                for (String url : videoUrls)
                {
                    //prefix for local file
                    if( url.substring(0, 1).equals("/")){
                        url="file://"+url;
                    }
                    ShareVideo video = new ShareVideo.Builder().setLocalUrl( Uri.parse( url ) ).build();
                    builder.addMedium( video );
                }
            }

            setCommonBuilderContent( builder );

            result = builder.build();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }



    private com.facebook.share.model.ShareContent buildOpenGraphContent()
    {
        ShareOpenGraphContent result = null;
        try
        {
            ShareOpenGraphContent.Builder builder = new ShareOpenGraphContent.Builder();

            ShareOpenGraphAction.Builder actionBuilder = new ShareOpenGraphAction.Builder();

            setCommonBuilderContent( builder );
            result = builder.build();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Takes the base builder type so that every content builder shares these fields. If one setter
     * throws, the fields after it are skipped, but the caller still builds with whatever was
     * already set.
     */
    private void setCommonBuilderContent( com.facebook.share.model.ShareContent.Builder builder )
    {
        try
        {
            if (contentUrl != null)
            {
                FREUtils.log( TAG, "setting %s=%s", "contentUrl", contentUrl );
                builder.setContentUrl( Uri.parse( contentUrl ) );
            }
            if (peopleIds != null)
            {
                builder.setPeopleIds( peopleIds );
            }
            if( ref != null )
            {
                FREUtils.log( TAG, "setting %s=%s", "ref", ref );
                builder.setRef( ref );
            }
            if( placeId != null )
            {
                FREUtils.log( TAG, "setting %s=%s", "placeId", placeId );
                builder.setPlaceId( placeId );
            }
            if (shareHashTag != null)
            {
                // The raw string is wrapped in a ShareHashtag; it is not checked here.
                builder.setShareHashtag( new ShareHashtag.Builder().setHashtag( shareHashTag ).build() );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    //
    //  DATA
    //


    public static final String TYPE_LINK_CONTENT    = "link_content";
    public static final String TYPE_PHOTO_CONTENT   = "photo_content";
    public static final String TYPE_VIDEO_CONTENT   = "video_content";
    public static final String TYPE_MEDIA_CONTENT   = "media_content";


    /**
     * Starts empty, which matches no type constant, so toShareContent returns null and both
     * controllers' canShow return false until this is set.
     */
    public String contentType = "";


    // link content
    public String contentDescription  = null;
    public String contentTitle        = null;
    public String imageUrl              = null;
    public String quote                 = null;

    // photo content
    public List<String> imageUrls       = null;
    /**
     * Read by both the photo and the media builders.
     */
    public List<Bitmap> bitmaps         = null;

    // video content
    public String videoUrl              = null;
    /**
     * Used only by the video builder, as that content's preview image.
     */
    public Bitmap previewPhoto          = null;

    // media content
    public List<String> videoUrls       = null;

   // common content
    public String contentUrl            = null;
    /**
     * Like contentUrl, ref, placeId and shareHashTag, this is applied to every content type, but
     * only when non-null.
     */
    public List<String> peopleIds       = null;
    public String ref                    = null;
    public String placeId                = null;
    public String shareHashTag          = null;

}
