/*
 * Turns epoch milliseconds and Date values into display strings in the default time zone, parses
 * strings back to Date, and derives weekday names, ages, zodiac animals, star signs, week ranges
 * and date-based file names. The relative display methods compare the calendar year and
 * day-of-year of now and of the given time. Each of these values is obtained by formatting through
 * formatTimeMillis and then parsing the digits back to int. Every method builds a fresh
 * SimpleDateFormat or Calendar per call, so no formatter state is shared between calls.
 */
package com.velvivo.util;

import android.annotation.SuppressLint;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class DateUtils {

	/**
	 * Pattern used by stringToDate when the caller passes a null or empty format.
	 */
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	
	/**
     * 日期格式化
     */
    @SuppressLint("SimpleDateFormat")
	public static String format(String format, Date val) {

        Date d;
        if (val == null) {
            d = new Date();
        } else {
            d = val;
        }
        
        String f;
        if (format == null) {
            f = "yyyy-MM-dd H:m:s";
        } else {
            f = format;
        }
        SimpleDateFormat df = new SimpleDateFormat(f);
        return df.format(d);
    }
    
    /**
     * Uses the same defaults as format(String, Date) but takes epoch milliseconds;
     * SimpleDateFormat.format accepts a Number and treats it as milliseconds.
     */
    @SuppressLint("SimpleDateFormat")
   	public static String formatTimeMillis(String format, Long val) {

           if(val == null)
           {
        	   val = System.currentTimeMillis();
           }
           
           String f;
           if (format == null) {
               f = "yyyy-MM-dd H:m:s";
           } else {
               f = format;
           }
           SimpleDateFormat df = new SimpleDateFormat(f);
           return df.format(val);
       }
    
    /**
     * A value of 0 is read as now, so the epoch instant itself cannot be turned into a Date
     * through this method.
     */
    public static Date formatTimeMillis(long val) {

        if(val == 0)
        {
        	val = System.currentTimeMillis();
        }
        
        Date d = new Date(val);
        return d;
    }
    
    public  static String toSimpleDisplayTime(long postTime)
	{
		long currentTime = System.currentTimeMillis();
		int currentDay = Integer.valueOf(formatTimeMillis("D",currentTime));
		int day = Integer.valueOf(formatTimeMillis("D",postTime));		
		String displayTime;
		
		// The switch key is the day-of-year difference when both times fall in the same calendar
		// year, and -1 otherwise; for example, current day 120 and post day 119 give 1, while a
		// post from the last day of the previous year goes to the default branch and shows its
		// year.
		switch (formatTimeMillis("yyyy",currentTime).equals(formatTimeMillis("yyyy",postTime)) ? currentDay-day : -1) {
		case 0:
			// The "a" adds the locale's AM/PM marker in front of the 24-hour time.
			SimpleDateFormat sdf=new SimpleDateFormat("a HH:mm");
			displayTime=sdf.format(postTime);
			break;
		case 1:
			displayTime = "昨天";
			break;
		case 2:
			displayTime = "前天";
			break;
		// Reached for differences above 2, for later times (negative differences) and for other
		// years; the year is compared again here to decide whether to print it.
		default:
			SimpleDateFormat formatYear=new SimpleDateFormat("yyyy");
			if(formatYear.format(new Date()).equals(formatYear.format(new Date(postTime)))){
				SimpleDateFormat format=new SimpleDateFormat("M'月'dd'日'");
				displayTime=format.format(postTime);
			}else{
				SimpleDateFormat format=new SimpleDateFormat("yyyy'年'M'月'dd'日'");
				displayTime=format.format(postTime);
			}
			break;
		}
		
		return displayTime;
	}
    
    
    public  static String toDisplayTime(long postTime)
	{
		long currentTime = System.currentTimeMillis();
		int currentDay = Integer.valueOf(formatTimeMillis("D",currentTime));
		int day = Integer.valueOf(formatTimeMillis("D",postTime));
		
		String displayTime;
		String prefix="";
	
		
		// Uses the same key as toSimpleDisplayTime, but today shows only the time, the two
		// previous days put their word before the time, and anything else shows month and day
		// without a year.
		switch (formatTimeMillis("yyyy",currentTime).equals(formatTimeMillis("yyyy",postTime)) ? currentDay-day : -1) {
		case 0:
			SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");
			displayTime = sdf.format(postTime);
			break;
		case 1:
			SimpleDateFormat sdf2=new SimpleDateFormat("HH:mm");
			prefix = sdf2.format(postTime);
			displayTime = "昨天"+prefix;
			break;
		case 2:
			SimpleDateFormat sdf3=new SimpleDateFormat("HH:mm");
			prefix = sdf3.format(postTime);
			displayTime = "前天"+prefix;
			break;
		default:
			SimpleDateFormat format=new SimpleDateFormat("M'月'dd'日'");
			displayTime=format.format(postTime);
			break;
		}
		
		
		return displayTime;
	}
    
    
    /**
     * Always prints month and day, whatever the current date is.
     */
    public  static String toToday(long postTime)
	{
		SimpleDateFormat format=new SimpleDateFormat("M'月'dd'日'");
		String displayTime=format.format(postTime);
		return displayTime;
	}
	
	
    public  static String toDisplayTime24(long postTime)
	{
		long currentTime = System.currentTimeMillis();
		int currentDay = Integer.valueOf(formatTimeMillis("D",currentTime));
		int day = Integer.valueOf(formatTimeMillis("D",postTime));
		
		String displayTime;
		int hours;
		
		switch (formatTimeMillis("yyyy",currentTime).equals(formatTimeMillis("yyyy",postTime)) ? currentDay-day : -1) {
		case 0:
			// This is the difference of the hour-of-day fields, not of elapsed time; a post at
			// 10:50 read at 11:10 gives 1 even though only 20 minutes passed.
			hours = Integer.valueOf(formatTimeMillis("H", currentTime))
					- Integer.valueOf(formatTimeMillis("H", postTime));
			switch (hours) {
			case 0:
				// Within the same hour field, a difference under five minutes shows the just-now
				// text; otherwise it shows the minute-field difference.
				int minute = Integer.valueOf(formatTimeMillis("m",
						currentTime))-Integer.valueOf(formatTimeMillis("m",postTime));
				
				if(minute<5){
					displayTime="刚刚";
				}else {
					displayTime=minute+"分钟前";
				}
				break;
			default:
				// Elapsed whole minutes choose between the minute and hour texts. In the
				// 10:50/11:10 case minutes is 20, so the minute text is shown. A post at 9:10 read
				// at 11:05 gives 115 minutes and shows the hour-field difference, 2.
				int minutes = (int) ((currentTime-postTime)/(1000 * 60));
				if(minutes<60){
					displayTime=minutes+"分钟前";
				}else{
					displayTime=(hours)+"小时前";	
				}
				break;
			}
			break;
		case 1:
			SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");
			String prefix = sdf.format(postTime);
			displayTime = "昨天"+prefix;
			break;
		case 2:
			SimpleDateFormat sdf2=new SimpleDateFormat("HH:mm");
			String prefix2 = sdf2.format(postTime);
			displayTime = "前天"+prefix2;
			break;
		default:
			SimpleDateFormat format=new SimpleDateFormat("M'月'dd'日'");
			displayTime=format.format(postTime);
			break;
		}
		
		
		return displayTime;
	}
    
    
    /**
	 * 将日期转化为星期格式
	 */
	public static String formatDate2Week(Date d) {
		return formatDate2Week(d.getTime());
	}
	
	public static String formatDate2Week(long t) {
		int w = formatDate2CalenderOfWeek(t);
		return getWeek(w);
	}
	
	/**
	 * Returns Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday.
	 */
	public static int formatDate2CalenderOfWeek(long t) {
		Date d = new Date(t);
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		int w = cal.get(Calendar.DAY_OF_WEEK);
		return w;
	}
    
    
    public static final String SUNDAY = "周日";
	
	public static final String MONDAY = "周一";
	
	public static final String TUESDAY = "周二";
	
	public static final String WEDNESDAY = "周三";
	
	public static final String THURSDAY = "周四";
	
	public static final String FRIDAY = "周五";
	
	public static final String SATURDAY = "周六";
	
	public static final String YESTODAY = "昨天";
	
	public static final String BEFOR_YESTODAY = "前天";
	
	/**
	 * Maps those Calendar values to the weekday constants; any value outside 1 to 7 falls back to
	 * MONDAY.
	 */
	private static String getWeek(int w){
		String strWeek = null;
		switch (w) {
        case 1:
                strWeek = SUNDAY;
                break;
        case 2:
                strWeek = MONDAY;
                break;
        case 3:
                strWeek = TUESDAY;
                break;
        case 4:
                strWeek = WEDNESDAY;
                break;
        case 5:
                strWeek = THURSDAY;
                break;
        case 6:
                strWeek = FRIDAY;
                break;
        case 7:
                strWeek = SATURDAY;
                break;
        default :
        	strWeek = MONDAY;
        	break;
        }
		return strWeek;
	}
    
    
	
  public static Date stringToDate(String str, String format) {
     
	String strFormat;
	if(StringUtil.isEmpty(format))
	{
		strFormat = DEFAULT_DATE_FORMAT;
	}else
	{
		strFormat = format;
	}
    
    SimpleDateFormat dateFormat = new SimpleDateFormat(strFormat);
    // The date is preset to now, so a ParseException, which is only logged, returns the current
    // time instead of null.
    Date date=new Date();
    try {
        date=dateFormat.parse(str);
    } catch (ParseException e) {
        e.printStackTrace();
    }
    return date;
  }

  /**
   * Parses with DEFAULT_DATE_FORMAT through the empty-format branch.
   */
  public static Date stringToDate(String str) {
    return stringToDate(str, null);
  }

  /**
   * Gives month, day and 24-hour time without a year, such as 0315 08:05.
   */
  public static String timeToDate(long milliseconds) {  
	    SimpleDateFormat sdf = new SimpleDateFormat( "MMdd HH:mm" );  
	    return sdf.format(milliseconds);
  }
  
  
  /**
   * Whole years are the days elapsed divided by 365 and truncated, so 3650 days gives 10. An empty
   * birth gives 0. An unparseable birth also gives 0, because stringToDate then returns the
   * current time.
   */
  public static int age(String birth,String from)
  {
	  int age=0;
	  if(StringUtil.isEmpty(birth))
	  {
		  age=0;
	  }else
	  {
		  Date b=stringToDate(birth, from);
		  Date d=new Date();
		  
		  long ageM=(d.getTime()- b.getTime()) /  86400000L ;//一天的毫秒数
		  age=(int) (ageM/365);
	  }
	  
	  return age;
  }
  
  /**
   * Uses the same arithmetic as age(String, String) on a Date already in hand; a birth time after
   * now gives zero or a negative age.
   */
  public static int age(Date b)
  {		  
	  Date d=new Date();		  
	  long ageM=(d.getTime()- b.getTime()) /  86400000L ;//一天的毫秒数
	  int age=(int) (ageM/365);
	
	  
	  return age;
  }
//生肖
 public static final String[] zodiacArr = {"猴", "鸡", "狗", "猪", "鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊"};
  
  public static String date2Zodica(Date d)
  {
	  Calendar time = Calendar.getInstance();

	time.setTime(d);

	// Indexes zodiacArr by the calendar year modulo 12, so a year divisible by 12 maps to the
	// first entry and each following year moves one entry on.
	int year = time.get(Calendar.YEAR);

	return zodiacArr[year % 12];

  }

//星座
	public static final String[] constellationArr = {"水瓶座", "双鱼座", "牡羊座", "金牛座",
	"双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "魔羯座"};

	/**
	 * For each 0-based month, the first day of the sign that this month's index names in
	 * constellationArr.
	 */
	public static final int[] constellationEdgeDay = {20, 19, 21, 21, 21, 22, 23, 23, 23, 23, 22, 22}; // 两个星座分割日

    public static   String date2Constellation(Date d) {
    Calendar time = Calendar.getInstance();
    time.setTime(d);

    int month = time.get(Calendar.MONTH);
    int day = time.get(Calendar.DAY_OF_MONTH);
    // Calendar.MONTH is 0-based and indexes constellationEdgeDay; a day before the edge belongs to
    // the previous month's sign. For February 10, month is 1, and 10 < 19 gives index 0.
    if (day < constellationEdgeDay[month]) {
        month = month - 1;
    }
    // Only January days before its edge day reach -1 here, and they map to the last entry.
    if (month >= 0) {
       return constellationArr[month];
    }

    return constellationArr[11]; // default to return 魔羯   
}

    /**
     * One Date feeds both patterns, so the date and time parts come from the same instant, giving
     * IMG_ followed by yyyyMMdd, an underscore and HHmmss.
     */
    public static String getImageDateName()
    {
    	String sptr="IMG_";
    	SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMdd");   
    	Date d = new Date();
    	String s=dateFormat.format(d);
    	
    	SimpleDateFormat fh=new SimpleDateFormat("HHmmss");
    	String t=fh.format(d);
    	return sptr+s+"_"+t;

    	
    }
    public static String getCurrYear()
    {
		
    	SimpleDateFormat tempDate = new SimpleDateFormat("yyyy");
    	String datetime = tempDate.format(new Date());
    	return datetime;
    }
    
    public static String getCurrMonth()
    {
    	Date date = new Date();
		
    	return getMonth(date);
    }
    
    public static String getMonth(Date date)
    {
		SimpleDateFormat tempDate = new SimpleDateFormat("MM");
    	String datetime = tempDate.format(date);
    	return datetime;
    }
    
	/**
	 * Returns the day of the month as an int from 1 to 31, with no padding involved.
	 */
	public static int getDay(Date date)
	{
		SimpleDateFormat tempDate = new SimpleDateFormat("d");
		String datetime = tempDate.format(date);
		return Integer.parseInt(datetime);
	}
    
    public static String getCurrDay()
    {
		
    	SimpleDateFormat tempDate = new SimpleDateFormat("dd");
    	String datetime = tempDate.format(new Date());
    	return datetime;
    }
    
    /**
     * Builds year/month/day/ with a zero-padded month and day and a trailing slash.
     */
    public static String getDateFilePath()
    {
    	return getCurrYear()+"/"+getCurrMonth()+"/"+getCurrDay()+"/";
    }
	public static long getDayBeginTime(Date d) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		Calendar cal = Calendar.getInstance();
		cal.set(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		// The result is the millisecond value of local midnight on d's date, built through the
		// year-1900 based Date constructor from the fields read out of calendar.
		Date date =  new Date(calendar.get(Calendar.YEAR) - 1900,
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		return date.getTime();
	}

	public static Date[] getWeekInYearTimeRange(Date currentDate) {
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.setTime(currentDate);
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// Converts Calendar's Sunday=1 numbering to Monday=1 through Sunday=7, so the offsets
		// below count from Monday; both returned Dates keep currentDate's time of day.
		if (dayOfWeek == 1) {
			dayOfWeek = 7;
		} else {
			dayOfWeek = dayOfWeek - 1;
		}
		// For a Wednesday, dayOfWeek is 3: back 2 days to Monday, then forward 4 to Sunday.
		calendar.add(Calendar.DAY_OF_YEAR, -(dayOfWeek - 1));
		Date startDate = calendar.getTime();
		
		// Resets to the input first, because the previous add moved the calendar.
		calendar.setTime(currentDate);
		calendar.add(Calendar.DAY_OF_YEAR, 7 - dayOfWeek);
		Date endDate = calendar.getTime();
		return new Date[] { startDate, endDate };
	}
	
	/**
	 * Weeks start on Monday, and the minimal days of the first week come from the Chinese locale's
	 * calendar.
	 */
	public static int getWeekInYear(Date currentDate) {
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.setTime(currentDate);
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR); 
		return weekOfYear;
	}
}
