/*
 * Plain data holders for announcements and their attachments, plus a callback that delivers a
 * start and end index with a list of announcement items. A single shared sentinel item carries a
 * reserved type string so that isButtonMore can tell it apart from real announcements.
 */
package com.belnorix.data;

import java.util.ArrayList;
import java.util.List;

public class Announcement {
	public static class AttachmentItem {
		public String fileID;
		public String announcementID;
		public String url;
		public String fileDesc;
	}

	public static class AnnouncementItem {
		final static String TYPE_BUTTON_MORE = "AnnouncementItem.TYPE_BUTTOM_MORE";
		/**
		 * The sentinel is created once in the static block below. Its other fields keep their
		 * defaults, so only its type distinguishes it.
		 */
		public static AnnouncementItem sButtonMore;
		static{
			sButtonMore = new AnnouncementItem();
			sButtonMore.type = TYPE_BUTTON_MORE;
		}
		
		public String type;
		public String announcementID;
		public String subject;
		public String content;
		public String target;
		public String dateTime;
		public String startDate;
		public String endDate;
		public boolean deleted;
		public boolean isUnread;
		public ArrayList<AttachmentItem> attachmentList = new ArrayList<AttachmentItem>();
		public boolean isFirst;
		public boolean isLast;
		
		/**
		 * Compares by type string rather than by identity, so any item given the reserved type
		 * also counts. Throws if type was never set.
		 */
		public boolean isButtonMore(){ return type.equals(TYPE_BUTTON_MORE);	}
	}
	
	public interface onAnnouncementListCatch
	{
		void onCatch (int indexStart, int indexEnd, List<AnnouncementItem> list);
	}
}
