package com.belveria.data.support;

import com.fenvelin.libs.util.OnlineVideoUtils;
import com.belveria.data.Media;

import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

/**
 * This helper class is a beautifier for the HTML description field of element.
 * It can perform the following tasks :
 *  - Transform the <stmedia> tags into <img> tags (photos) or video preview blocks (videos),
 *    and make them open the media browser when clicked.
 */
public class HTMLBeautifier {
	private Document mDoc;
	
	/**
	 * The input is cleaned against the whitelist before parsing, so only relaxed tags plus stmedia
	 * with its data-id and data-type attributes survive into the document.
	 */
	public HTMLBeautifier(String html)
	{
		mDoc = Jsoup.parse(Jsoup.clean(html, descriptionWhitelist()));
	}
	
	private static Whitelist descriptionWhitelist()
	{
		return Whitelist.relaxed()
				.addTags("stmedia")
				.addAttributes("stmedia", "data-id", "data-type");
	}
	
	public void convertMediaTags(List<Media> medias) 
	{
		//Index the medias by id for faster lookup.
		HashMap<String, Media> mediaMap = new HashMap<String, Media>();
		for(Media m : medias)
		{
			// Keys are the ID as a string so they can be compared directly with the data-id
			// attribute text.
			mediaMap.put(""+m.getID(), m);
		}
		
		Elements media_elements = mDoc.select("stmedia");
		for(Element e : media_elements)
		{
			String mediaId = "", mediaType = "";
			if(e.attr("data-id")!=null) mediaId=e.attr("data-id");
			if(e.attr("data-type")!=null) mediaType=e.attr("data-type");
			// A tag lacking either attribute is left untouched as an stmedia element.
			if(mediaId.equals("")||mediaType.equals("")) continue;
			
			Media linkedMedia = mediaMap.get(mediaId);
			if(linkedMedia==null) continue;
			// The data-type must equal the media's MIME type exactly; on a mismatch the tag is
			// left as it is.
			if(!mediaType.equals(linkedMedia.getMimeType())) continue;
			else 
			{
				if(mediaType.equals("photo"))
				{
					e.tagName("img");
					e.attr("src", linkedMedia.getUrl());
				}
				else if(mediaType.equals("videoOffline"))
				{
					//This media type is not supposed to be found here!
					//So don't do anything and leave.
				}
				else if(mediaType.equals("sound"))
				{
					//Don't know for the moment...
				}
				else if(mediaType.equals("video"))
				{
					e.tagName("div");
					e.addClass("video-link");
					
					// When no preview image is found, the block holds only the overlay div.
					String urlThumbnail = OnlineVideoUtils.getVideoPreviewImage(linkedMedia.getUrl());
					if(urlThumbnail!=null) {
						Element imgEl = new Element(Tag.valueOf("img"), "");
						imgEl.attr("src", urlThumbnail);
						e.appendChild(imgEl);
					}
					
					Element divOverlay = new Element(Tag.valueOf("div"), "");
					divOverlay.addClass("video-overlay");
					e.appendChild(divOverlay);
				}
				
				//In any case, add a click event.
				e.attr("onclick", "android.mediaBrowse("+medias.indexOf(linkedMedia)+")");
			}
		}
	}

	public String toHTML()
	{
		return mDoc.outerHtml();
	}
}
