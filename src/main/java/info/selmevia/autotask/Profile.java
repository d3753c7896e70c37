/*
 * Holds one automation profile (the events that trigger it, its conditions with and/or grouping,
 * and its actions) and converts it to and from an XML document rooted at a profile element.
 * fromXmlString fills the lists by running five XPath queries over the text; the queries are
 * compiled lazily and kept in static fields shared by all instances. toXmlString writes the lists
 * back with Android's pull serializer, using the same attribute layout. The add, delete and
 * satisfy methods edit the in-memory lists between those two steps, and HaveToRefreshSchedule
 * parses a document only to inspect its event names.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public class Profile {
	
	/**
	 * The factory, the XPath object and the compiled expressions are static and are created on the
	 * first parse, so every Profile reuses them after the first fromXmlString call.
	 */
	private static XPathFactory xPathFactory = null;
	private static XPath xPath = null;
	private static XPathExpression profileExpression = null;
	private static XPathExpression eventExpression = null;
	private static XPathExpression conditionsExpression = null;
	private static XPathExpression conditionExpression = null;
	private static XPathExpression actionExpression = null;
	
	public static Hashtable<String, ArrayList<Event>> eventListHash = new Hashtable<String, ArrayList<Event>>();
	public static Hashtable<String, ArrayList<Condition>> conditionListHash = new Hashtable<String, ArrayList<Condition>>();
	public static Hashtable<String, ArrayList<Action>> actionListHash = new Hashtable<String, ArrayList<Action>>();
	
	private static Hashtable<String, InputSource> inputSourceHash = new Hashtable<String, InputSource>();
	
    /**
     * Stored as given by the constructor; toXmlString uses it to look up the installed package's
     * version code.
     */
    public Context context = null;

    public Profile(Context context) {
        this.context = context;
    }
	
	public String type = "";
	public String version = "";
	/**
	 * These lists are filled by fromXmlString and the add methods, and toXmlString writes them in
	 * list order.
	 */
	public ArrayList<Event> eventList = new ArrayList<Event>();
	public ArrayList<Condition> conditionList = new ArrayList<Condition>();
	public ArrayList<Action> actionList = new ArrayList<Action>();
	/**
	 * This is the combinator across condition sets, "and" by default;
	 * IsConditionListMainSatisfyAnd treats every value except "or" as "and".
	 */
	public String conditionMainSatisfy = "and";
	
	/**
	 * Parses content and appends its events, conditions and actions to this profile's lists
	 * without clearing them first, so parsing twice into one instance doubles the entries. Null or
	 * empty text returns before any XPath setup. An XPath error is printed and stops the parse,
	 * keeping whatever was already appended.
	 */
	public void fromXmlString(String content) {
		
		if (content == null || content.equals(""))
			return;
		
		// The DTM manager system property is set on every call, before the factory is created, and
		// it applies to the whole process.
		setProperty();
		
		if (xPathFactory == null) {
			xPathFactory = XPathFactory.newInstance();
		}
		
		if (xPath == null) {
			xPath = xPathFactory.newXPath();
		}
		
		compileXpathExpressions();
		
		// Each query below gets a new InputSource over a new StringReader, because a reader is
		// consumed by one evaluation, so the document is parsed once per query.
		try {
			// Get Node
			NodeList profileNodes =(NodeList) profileExpression.evaluate(new InputSource(new StringReader(content)), XPathConstants.NODESET);
			
			// Only the first profile element supplies type and version; if there is none, both
			// keep their earlier values.
			if (profileNodes.getLength() > 0) {
				Node node = profileNodes.item(0);
				this.type = Util.attr(node, "type");
				this.version = Util.attr(node, "version");
			}
			
			NodeList eventNodes =(NodeList) eventExpression.evaluate(new InputSource(new StringReader(content)), XPathConstants.NODESET);
			
			if (eventNodes.getLength() > 0) {
				int pos = 0;
				// Walks every event node in document order, turning each into one Event appended
				// to eventList.
				while( pos != eventNodes.getLength() ) {
					Node node = eventNodes.item(pos);
					String eventName = Util.attr(node, "eventName");
					String placeUUID = Util.attr(node, "placeUUID");
					
					boolean bEventTimedSchedule_Sunday = Util.attrTF(node, "sun");
					boolean bEventTimedSchedule_Monday = Util.attrTF(node, "mon");
					boolean bEventTimedSchedule_Tuesday = Util.attrTF(node, "tue");
					boolean bEventTimedSchedule_Wednesday = Util.attrTF(node, "wed");
					boolean bEventTimedSchedule_Thursday= Util.attrTF(node, "thu");
					boolean bEventTimedSchedule_Friday = Util.attrTF(node, "fri");
					boolean bEventTimedSchedule_Saturday = Util.attrTF(node, "sat");
					String enable = Util.attr(node, "enable");
					String btDeviceName = Util.attr(node, "btDeviceName");
					String sPhoneNumber = Util.attr(node, "phoneNumber");
					int eventTimedSchedule_hour = Util.attrInt(node, "hour");
					int eventTimedSchedule_minute = Util.attrInt(node, "minute");
					int eventTimedSchedule_repeatType = Util.attrInt(node, "repeatType");
					int eventTimedSchedule_id = Util.attrInt(node, "id");
					
					int eventPeriodic_periodicMinuteNum = Util.attrInt(node, "periodicMinuteNum");
					// A periodicMinuteNum read as 0 is stored as -1, while other values pass
					// through; e.g. "0" gives -1 and "15" gives 15. toXmlString writes -1 back as
					// "-1", so the value survives a round trip.
					if (eventPeriodic_periodicMinuteNum == 0) {
						eventPeriodic_periodicMinuteNum = -1;
					}
					
					Event event = new Event();
					event.eventName = eventName;
					event.bTimeSchedule_Sunday = bEventTimedSchedule_Sunday;
					event.bTimeSchedule_Monday = bEventTimedSchedule_Monday;
					event.bTimeSchedule_Tuesday = bEventTimedSchedule_Tuesday;
					event.bTimeSchedule_Wednesday = bEventTimedSchedule_Wednesday;
					event.bTimeSchedule_Thursday = bEventTimedSchedule_Thursday;
					event.bTimeSchedule_Friday = bEventTimedSchedule_Friday;
					event.bTimeSchedule_Saturday = bEventTimedSchedule_Saturday;
					
					event.timeSchedule_hour = eventTimedSchedule_hour;
					event.timeSchedule_minute = eventTimedSchedule_minute;
					event.repeatType = eventTimedSchedule_repeatType;
					event.id = eventTimedSchedule_id;
					// The phone number is trimmed here and trimmed again when written.
					event.phoneNumber = sPhoneNumber.trim();
					event.placeUUID = placeUUID;
					
					event.periodicMinuteNum = eventPeriodic_periodicMinuteNum;
					
					event.btDeviceName = btDeviceName;
					
					// An event counts as enabled when enable is "1" or empty, so an empty value
					// means active. Conditions and actions below require exactly "1".
					if (enable.equals("1") || enable.equals("")) {
						event.bEnable = true;
					} else {
						event.bEnable = false;
					}
					
					eventList.add(event);
					
					pos ++;
				}
			}
			
			NodeList conditionsNodes =(NodeList) conditionsExpression.evaluate(new InputSource(new StringReader(content)), XPathConstants.NODESET);
			
			// Only the first conditions element is read. An empty or null satisfy value falls back
			// to "and", and any other string is kept as written.
			if(conditionsNodes != null) {
				if (conditionsNodes.getLength() > 0) {
					Node node = conditionsNodes.item(0);
					
					String satisfy = Util.attr(node, "satisfy");
					if (satisfy == null || satisfy.equals("")) {
						satisfy = "and";
					}
					conditionMainSatisfy = satisfy;
				}
			}
			
			NodeList conditionNodes =(NodeList) conditionExpression.evaluate(new InputSource(new StringReader(content)), XPathConstants.NODESET);
			
			if (conditionNodes.getLength() > 0) {
				int pos = 0;
				while( pos != conditionNodes.getLength() ) {
					Node node = conditionNodes.item(pos);
					String name = Util.attr(node, "name");
					String value = Util.attr(node, "value");
					String op = Util.attr(node, "op");
					String enable = Util.attr(node, "enable");
					
					// setId groups conditions into sets and setSatisfy is that set's combinator,
					// stored without checking. setConditionGroupSatisfyAnd and deleteConditionSet
					// act on every condition that shares a setId.
					int setId = Util.attrInt(node, "setId");
					String setSatisfy = Util.attr(node, "setSatisfy");
					
					Condition condition = new Condition();
					condition.name = name;
					condition.value = value;
					condition.op = op;
					condition.setId = setId;
					condition.setSatisfy = setSatisfy;
					
					if(enable.equals("1")) {
						condition.bEnable = true;
					} else {
						condition.bEnable = false;
					}
					
					// assignType runs only after name is set and receives that name.
					condition.assignType(condition.name);
					
					this.conditionList.add(condition);
					
					pos ++;
				}
			}
			
			// Get Node
			NodeList actionNodes =(NodeList) actionExpression.evaluate(new InputSource(new StringReader(content)), XPathConstants.NODESET);
			
			// Each action node becomes one Action appended to actionList in document order.
			if (actionNodes.getLength() > 0) {
				int pos = 0;
				while( pos != actionNodes.getLength() ) {
					Node node = actionNodes.item(pos);
					String name = Util.attr(node, "name");
					String value= Util.attr(node, "value");
					String value2 = Util.attr(node, "value2");
					
					String enable = Util.attr(node, "enable");
					String longshow= Util.attr(node, "longshow");
					
					String notificationTitle = Util.attr(node, "notificationTitle");
					String notificationMessage = Util.attr(node, "notificationMessage");
					String notificationIcon = Util.attr(node, "notificationIcon");
					String notificationHeadsUp = Util.attr(node, "notificationHeadsUp");
					
					// An empty notificationIcon or notificationHeadsUp defaults to "0". The icon
					// is then parsed with Integer.parseInt, so a non-numeric value throws
					// NumberFormatException; the XPathExpressionException handler does not catch
					// it, and it reaches the caller.
					if (notificationIcon.equals("")) {
						notificationIcon = "0";
					}
					
					if (notificationHeadsUp.equals("")) {
						notificationHeadsUp = "0";
					}
					
					Action action = new Action();
					action.name = name;
					action.value = value;
					action.value2 = value2;
					action.notificationTitle = notificationTitle;
					action.notificationMessage = notificationMessage;
					action.notificationIcon = Integer.parseInt(notificationIcon);
					
					if(enable.equals("1")) {
						action.bEnable = true;
					} else {
						action.bEnable = false;
					}
					
					
					if(longshow.equals("1")) {
						action.bLongShow = true;
					} else {
						action.bLongShow = false;
					}
					
					// Heads-up is set only for exactly "1"; "0", empty or any other text clears
					// it.
					if (notificationHeadsUp.equals("1")) {
						action.bNotificationHeadsUp = true;
					} else {
						action.bNotificationHeadsUp = false;
					}
					
					action.assignType(action.name);
					
					this.actionList.add(action);
					
					pos ++;
				}
			}
			
			
			
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Compiles each of the five expressions only while its static field is still null, so later
	 * calls do nothing. It needs xPath to exist already, which fromXmlString ensures before
	 * calling it. A compile error is printed and leaves the failing field null.
	 */
	public void compileXpathExpressions() {
		try {
			
			if (profileExpression == null) {
				profileExpression = xPath.compile("/profile");
			}
			
			if (eventExpression == null) {
				eventExpression = xPath.compile("/profile/events/event");
			}
			
			if (conditionsExpression == null) {
				conditionsExpression = xPath.compile("/profile/conditions");
			}
			
			if (conditionExpression == null) {
				conditionExpression = xPath.compile("/profile/conditions/condition");
			}
			
			if (actionExpression == null) {
				actionExpression = xPath.compile("/profile/actions/action");
			}
			
		} catch (XPathExpressionException e1) {
			e1.printStackTrace();
		}
		
	}
	
	public void setProperty() {
		System.setProperty("com.sun.org.apache.xml.internal.dtm.DTMManager", "com.sun.org.apache.xml.internal.dtm.ref.DTMManagerDefault");
	}
	
	/**
	 * Writes the profile as standalone UTF-8 XML. The type attribute is always "event" whatever
	 * type was parsed, and version comes from the installed package. Any exception during writing
	 * is printed, and an empty string is returned instead of partial XML.
	 */
	public String toXmlString() {
		XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer = new StringWriter();
		
		 try {
			 serializer.setOutput(writer);
			 serializer.startDocument("UTF-8", true);
			 
			 serializer.startTag("", "profile");
			 
			 serializer.attribute("", "type", "event");
			 serializer.attribute("", "version", getVersionCode(this.context));
			 
			 serializer.startTag("", "events");
			 
			 for (int i = 0; i != eventList.size(); i ++) {
				 Event event = eventList.get(i);
				 
				 serializer.startTag("", "event");
				 
				 serializer.attribute("", "eventName", event.eventName);
				 
				 // Enable flags are written as "1" or "0", the exact strings fromXmlString tests
				 // for.
				 if (event.bEnable) {
					 serializer.attribute("", "enable", "1");
				 } else {
					 serializer.attribute("", "enable", "0");
				 }
				 
				 // placeUUID, phoneNumber and btDeviceName are written only for the event kinds
				 // that use them (location proximity, call with number or incoming SMS, Bluetooth
				 // ACL). Other events get empty strings, so values they carry are dropped when
				 // saved.
				 if (event.IsLocationProximityAlert()) {
					 serializer.attribute("", "placeUUID", event.placeUUID);
				 } else {
					 serializer.attribute("", "placeUUID", "");
				 }
				 
				 // Weekday flags are written as "true" or "false", the text fromXmlString reads
				 // back through attrTF.
				 serializer.attribute("", "sun", (event.bTimeSchedule_Sunday)? "true" : "false");
				 serializer.attribute("", "mon", (event.bTimeSchedule_Monday)? "true" : "false");
				 serializer.attribute("", "tue", (event.bTimeSchedule_Tuesday)? "true" : "false");
				 serializer.attribute("", "wed", (event.bTimeSchedule_Wednesday)? "true" : "false");
				 serializer.attribute("", "thu", (event.bTimeSchedule_Thursday)? "true" : "false");
				 serializer.attribute("", "fri", (event.bTimeSchedule_Friday)? "true" : "false");
				 serializer.attribute("", "sat", (event.bTimeSchedule_Saturday)? "true" : "false");
				 
				 serializer.attribute("", "hour", event.timeSchedule_hour + "");
				 serializer.attribute("", "minute", event.timeSchedule_minute + "");
				 serializer.attribute("", "repeatType", event.repeatType + "");
				 
				 serializer.attribute("", "periodicMinuteNum", event.periodicMinuteNum + "");
				 
				 if (event.IsIncomingOutgoingCallEventWithNumber() || event.IsIncomingSMSEvent()) {
					 serializer.attribute("", "phoneNumber", event.phoneNumber.trim() + "");
				 } else {
					 serializer.attribute("", "phoneNumber", "");
				 }
				 
				 if (event.IsBluetoothACLEvent()) {
					 serializer.attribute("", "btDeviceName", event.btDeviceName + "");
				 } else {
					 serializer.attribute("", "btDeviceName", "");
				 }
				 
				 serializer.attribute("", "id", event.id + "");
				 
				 serializer.endTag("", "event");
			 }
			 
			 serializer.endTag("", "events");
			 
			 serializer.startTag("", "conditions");

			 // The conditions element carries the top-level satisfy value even when conditionList
			 // is empty.
			 serializer.attribute("", "satisfy", conditionMainSatisfy);
			 
			 for (int i = 0; i != conditionList.size(); i ++) {
				 Condition condition = conditionList.get(i);
				 
				 serializer.startTag("", "condition");
				 
				 serializer.attribute("", "name", condition.name);
				 serializer.attribute("", "value", condition.value);
				 serializer.attribute("", "op", condition.op);
				 
				 // Numbers are written as decimal text via string concatenation; e.g. setId 3
				 // becomes "3".
				 serializer.attribute("", "setId", condition.setId + "");
				 
				 serializer.attribute("", "setSatisfy", condition.setSatisfy);
				 
				 if (condition.bEnable) {
					 serializer.attribute("", "enable", "1");
				 } else {
					 serializer.attribute("", "enable", "0");
				 }
				 
				 serializer.endTag("", "condition");
			 }
			 
			 serializer.endTag("", "conditions");
			 
			 serializer.startTag("", "actions");
			 
			 for (int i = 0; i != actionList.size(); i ++) {
				 Action action = actionList.get(i);
				 
				 serializer.startTag("", "action");
				 
				 serializer.attribute("", "name", action.name);
				 serializer.attribute("", "value", action.value);
				 serializer.attribute("", "value2", action.value2);
				 
				 serializer.attribute("", "notificationTitle", action.notificationTitle);
				 serializer.attribute("", "notificationMessage", action.notificationMessage);
				 serializer.attribute("", "notificationIcon", String.valueOf(action.notificationIcon));
				 
				 if (action.bNotificationHeadsUp) {
					 serializer.attribute("", "notificationHeadsUp", "1");
				 } else {
					 serializer.attribute("", "notificationHeadsUp", "0");
				 }
				 
				 if (action.bEnable) {
					 serializer.attribute("", "enable", "1");
				 } else {
					 serializer.attribute("", "enable", "0");
				 }
				 
				 if (action.bLongShow) {
					 serializer.attribute("", "longshow", "1");
				 } else {
					 serializer.attribute("", "longshow", "0");
				 }
				 
				 serializer.endTag("", "action");
			 }
			 
			 serializer.endTag("", "actions");
			 
			 serializer.endTag("", "profile");
			 
			 serializer.endDocument();
			 return writer.toString();
			 
		 } catch (Exception e) {
		       e.printStackTrace();
		       return "";
		 } 
	}
	
	/**
	 * Returns the installed package's versionCode as decimal text. If the lookup throws, the
	 * exception is printed and "1" is returned.
	 */
	private String getVersionCode(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return String.valueOf(pInfo.versionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "1";
	}
	
	// return boolean type
	public boolean addCondition(Condition _condition) {
		// Appends without any duplicate check. Returns true only when both the list and the
		// argument are non-null.
		if (conditionList != null) {
			if (_condition != null) {
				conditionList.add(_condition);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An id of 0 is replaced with Event.generateId() before insertion. When
	 * Event.bSupportMultipleEvent is false, the list is cleared first, so the profile keeps only
	 * the newest event. A null argument is ignored.
	 */
	public void addEvent(Event _event) {
		if (eventList != null) {
			if (_event != null) {
				if (_event.id == 0 ) {
		        	_event.id = Event.generateId();
		        }
				
				if (!Event.bSupportMultipleEvent) {
					eventList.clear();
				}				
				eventList.add(_event);
			}
		}
	}
	
	/**
	 * Returns false only when conditionMainSatisfy is exactly "or". Null, empty, "and" and any
	 * other value such as "xor" all give true.
	 */
	public boolean IsConditionListMainSatisfyAnd() {
		if (conditionMainSatisfy != null) {
			if (!conditionMainSatisfy.equals("")) {
				if (conditionMainSatisfy.equals("and")) {
					return true;
				} else if (conditionMainSatisfy.equals("or")) {
					return false;
				}
			}
		}
		return true;
	}
	
	public void setConditionListMainSatisfyAnd(boolean bAnd) {
		if (bAnd) {
			conditionMainSatisfy = "and";
		} else {
			conditionMainSatisfy = "or";
		}
	}
	
	/**
	 * The condition at index is used only to pick its setId; setSatisfy is then set on every
	 * condition with that setId. E.g. setIds [1,2,1] with index 0 and bAnd false set the first and
	 * third to "or". An out-of-range index throws inside the try, is printed and changes nothing.
	 */
	public void setConditionGroupSatisfyAnd(Context context, int index, boolean bAnd) {
		if (conditionList != null) {
			try {
				int setId = conditionList.get(index).setId;
				
				for (int ii = 0; ii != conditionList.size(); ii ++) {
					Condition condition = conditionList.get(ii);
					if (condition.setId == setId) {
						if (bAnd) {
							condition.setSatisfy = "and";
						} else {
							condition.setSatisfy = "or";
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	// return boolean type
	public boolean addAction(Action _action) {
		// Rejects an action whose name equals an existing action's name, so this method never adds
		// a second action with the same name. E.g. with actions named A and B, adding B returns
		// false and leaves the list unchanged.
		if (actionList != null) {
			if (_action != null) {
				
				boolean bDuplicate = false;
				for (int ii = 0; ii != actionList.size(); ii ++) {
					Action action_temp = actionList.get(ii);
					if (action_temp.name.equals(_action.name)) {
						bDuplicate = true;
					}
				}
				
				if (!bDuplicate) {
					
					actionList.add(_action);
					return true;
					
				}
			}
		}
		return false;
	}

	
	
	
	
	
	
	
	
	
    /**
     * Parses result_xml into a throwaway Profile and returns true when any event, enabled or not,
     * is named EVENT_TIMED_SCHEDULE or EVENT_REPETITIVE_TASK. Null or empty XML produces no events
     * and therefore false.
     */
    public static boolean HaveToRefreshSchedule(Context context, String result_xml) {
		Profile profile = new Profile(context);
		profile.fromXmlString(result_xml);
		
		if (profile.eventList != null) {
			if (profile.eventList.size() > 0) {
				for (int i = 0; i != profile.eventList.size(); i ++) {
					Event event = profile.eventList.get(i);
					
					if (event.eventName.equals("EVENT_TIMED_SCHEDULE") 
							|| event.eventName.equals("EVENT_REPETITIVE_TASK")) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Removes the condition at index together with every other condition sharing its setId.
	 * Iterator.remove lets the list shrink during traversal without a
	 * ConcurrentModificationException. An out-of-range index is caught and printed, and the list
	 * stays intact.
	 */
	public void deleteConditionSet(int index) {
		if (conditionList != null) {
			try {
				int setIdToBeDeleted = conditionList.get(index).setId;
				
				for (Iterator<Condition> it = conditionList.iterator(); it.hasNext(); ) {
					Condition condition = it.next();
					if (condition.setId == setIdToBeDeleted) {
						it.remove();
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Returns true at the first action with bEnable set; an empty list gives false.
	 */
	public boolean IsActiveActionAvailable() {
		if (actionList != null) {
			for (int ii = 0; ii != actionList.size(); ii ++) {
				Action action_temp = actionList.get(ii);
				if (action_temp.bEnable) {
					return true;
				}
			}
		}
		return false;
	}
	
	// return if active events with specified name is available
	public boolean IsActiveEventAvailable(String eventName) {
		// Disabled events are skipped even when their name matches, so a profile whose only
		// matching event is disabled returns false.
		if (eventList != null) {
			for (int ii = 0; ii != eventList.size(); ii ++) {
				Event event = eventList.get(ii);
				if (event.bEnable) {
					if (event.eventName.equals(eventName)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
