/*
 * Static helpers for classifying files by extension, measuring storage space, and reading,
 * writing, copying, hashing and deleting files. The extension lists feed both TYPE lookups
 * (getTaskSubType) and path checks (isFileName). The StatFs queries report external-storage space
 * in bytes or MiB, and cleanDisk uses them to decide whether to delete files and whether that
 * freed enough room. The only state the methods share is the logger and the public extension
 * lists, so no call order is required.
 */
package com.dormevan.crystal.server.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FileUtils
{
    private static DpsLog log = DpsLog.getLogger(FileUtils.class);

    /**
     * Extensions are lowercase and have no leading dot; getTaskSubType lowercases the suffix
     * before looking it up, but isFileName compares it as given, so "a/b.MP4" fails there.
     */
    public static List<String> VIDEOTYPE = Arrays.asList("avi", "mpg", "mp4", "rm", "wmv", "rmvb", "mov", "ts", "mkv", "flv");
    public static List<String> PICPAGE   = Arrays.asList("jpg", "jpeg", "gif", "png", "bmp");
    public static List<String> SHIFTTEXT = Arrays.asList("txt");
    public static List<String> ZIP = Arrays.asList("zip");
    public static List<String> MUSIC = Arrays.asList("flac", "ape", "wav", "mp3", "aac", "ogg", "wma","mpeg","amr");
    public static List<String> APK = Arrays.asList("apk");
    public static List<String> FONT = Arrays.asList("ttf");
    public static List<String> STREAMTYPE= Arrays.asList("rtsp://","http://","udp://","mms://","mmsh://");

    /**
     * Content kinds. Every constant is lowercase, which is what lets get() resolve names
     * case-insensitively through valueOf on the lowercased input.
     */
    public enum TYPE
    {
        clock,       // 数字时钟
        time,        // 指针
        date,        // 数字
        week,        // 星期
        video,       // 视频
        shiftlamp,   // 秒表
        picpage,     // 图片滚动
        shifttext,   // 文本滚动
        weatherimg,  // 天气图片
        weather,     // 天气文字
        pagetext,    // 文本翻页
        weathercityimg, // 城市天气
        staticbkimg , // 静态背景图片
        audio,      // 音频
        swf,        // swf类型
        unknown,

        empcard,            // 人员名片
        realtimetable,      // 实时课表
        inserttext,         // 插播信息
        realtimevideo,      // 实时视频监控
        realtimepic,        // 实时图片
        realtimetext,       // 实时文本
        evaluation,         //  在线评价
        
        http,               // http类型
        web,
        financetable,
        plaintext,
        led,
        button,
        tipview,
        awheel,
        livevideo,
        vodvideo,
        streamvideo,
        
        pic,
        txt;
        
        /**
         * Any input starting with "pic" (case-insensitive) maps to picpage, so "pic" itself never
         * yields TYPE.pic here; other names go through valueOf, e.g. "VIDEO" gives video. A null
         * or unmatched name throws inside the try and becomes unknown after logging.
         */
        public static TYPE get(String type)
        {
            TYPE t;
            try
            {
                if (type.toLowerCase().startsWith("pic")) {
                    t = picpage;
                }
                else if (type.toLowerCase().startsWith("realtimepic")) {
                    t = realtimepic;
                }
                else if(type.toLowerCase().startsWith("realtimetext")) {
                    t = realtimetext;
                }
                else
                    t = valueOf(type.toLowerCase());
            }
            catch (Exception e)
            {
                log.e(e);
                t = unknown;
            }
            return t;
        }
    }

    @SuppressWarnings("deprecation")
    public static long getTotalSpaceM()
    {
        long totalBlocks, blockSize;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        if (sdCardExist)
        {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            blockSize = sf.getBlockSize();
            totalBlocks = sf.getBlockCount();

            return totalBlocks * blockSize / 1024 / 1024;
        }
        return -1;
    }

    /**
     * Free external space in whole MiB (integer division truncates), or -1 when storage is not
     * mounted.
     */
    public static long getFreeSpaceM()
    {
        long size = getFreeSpaceSize(); // 获取空闲空间，单位是字节
        if(getFreeSpaceSize() == -1)
        {
            return -1;
        }
        return size/1024/1024;
    }

    @SuppressWarnings("deprecation")
    public static long getFreeSpaceSize()
    {
        //SD卡可用空间
        long blockSize, freeBlocks;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        if (sdCardExist)
        {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            blockSize = sf.getBlockSize();
            freeBlocks = sf.getAvailableBlocks();

            return freeBlocks * blockSize; // 获取可用空间
        }

        return -1;
    }

    @SuppressLint("NewApi")
    private long getDataFree()
    {
        //手机内存可用空间
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        return stat.getAvailableBytes();
    }

    @SuppressLint("NewApi")
    private long getSdFree()
    {
        //SD卡剩余空间
        long sd_free = -1;

        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        if (sdCardExist)
        {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            sd_free = sf.getAvailableBytes();
        }
        return sd_free;
    }

    public static TYPE getTaskSubType(String file)
    {
       // With no dot, lastIndexOf gives -1, so the whole name becomes the suffix. For "dir/a.JPG"
       // the suffix is "jpg", which maps to pic; an unlisted suffix stays unknown.
       String suffix= file.substring(file.lastIndexOf(".")+1).toLowerCase();
       TYPE type=TYPE.unknown;
       if(PICPAGE.contains(suffix)) type=TYPE.pic;
       else if(VIDEOTYPE.contains(suffix)) type=TYPE.video;
       else if(SHIFTTEXT.contains(suffix)) type=TYPE.txt;
       return type;
    }

    public static boolean isFileName(String name)
    {
    	if(name == null) return false;
    	// A name must contain a '/' and a '.' that is not its first character, so "a.mp4" and
    	// ".x/a.mp4" are both rejected before the extension is checked.
    	if(name.indexOf('/') < 0 || name.indexOf('.') <= 0) return false;
        String[] parts = name.split("\\.");
        String key = parts[parts.length - 1];
        if (VIDEOTYPE.contains(key) || 
        		PICPAGE.contains(key) || 
        		SHIFTTEXT.contains(key) ||
        		ZIP.contains(key) || 
        		MUSIC.contains(key) || 
        		APK.contains(key) || 
        		FONT.contains(key)) 
        	{
        		return true;
        	}
        return false;
    }
    // 获取文件的MD5
    public static String md5sum(String filename)
    {
    	// Reads the file in 1 MiB chunks, so memory stays bounded for large files. The result is
    	// uppercase hex from toHexString, or null if opening or reading fails.
    	byte[] buffer = new byte[1024*1024];
    	int numRead = 0;
    	MessageDigest md5;
    	try (InputStream fis = new FileInputStream(filename)) {
    		md5 = MessageDigest.getInstance("MD5");
    		while((numRead=fis.read(buffer)) > 0) {
    			md5.update(buffer,0,numRead);
    		}
    		return toHexString(md5.digest());
    	} catch (Exception e) {
    		System.out.println(e.toString());
    		return null;
    	}
    }
    
    public static boolean isNumber(String str)
    {
    	if(str == null) return false;
		// Accepts an optional sign, digits with an optional point on either side, and an optional
		// exponent; "1.", ".5" and "-3e10" match, while "" and "." do not.
		String reg = "^[+-]?([0-9]*\\.?[0-9]+|[0-9]+\\.?[0-9]*)([eE][+-]?[0-9]+)?$";
		Pattern  pattern = Pattern.compile(reg);
		return pattern.matcher(str).matches(); 
		
	}
	public static int str2i(String str, int default_value)
	{
		try {
			// isNumber also passes decimals and exponents such as "1.5" or "1e3", and values
			// beyond the int range; Integer.valueOf rejects all of these, so they are logged and
			// default_value is returned.
			if (isNumber(str))
				return Integer.valueOf(str);
		} catch (NumberFormatException e) {
			log.e(e);
		}
		return default_value;
	}

    private static final char[] HEX_DIGITS =
            {
                    '0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
            };

    public static String toHexString(byte[] b)
    {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++)
        {
            // Masking before the shift keeps a negative byte from sign-extending: (byte)0xA5 gives
            // 'A' then '5'.
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }
    public static byte[] fromHexString(String b)
    {
    	// Null or empty input yields null rather than an empty array.
    	if (b == null || b.equals(""))
    	{
    		return null;
    	}
    	String hexString = b.toUpperCase();
		// Pairs of characters become one byte each, e.g. "3c" becomes 0x3C. With an odd length the
		// last character is ignored, because len rounds down.
		int len = hexString.length() / 2;

		char[] hexChars = hexString.toCharArray();

		byte[] d = new byte[len];
		for (int i = 0; i < len; i++)
		{
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
    }
    
    private static byte charToByte(char c)
	{
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

    public static boolean isRTLFile(String filename)
    {
        BufferedReader reader = null;
        try
        {
            // Only the first line is read, using FileReader's default charset.
            reader = new BufferedReader(new FileReader(filename));

            String firstline = reader.readLine() ;
        	if (!TextUtils.isEmpty(firstline)) {
        		 boolean isRTL = false;
        		 // Returns true at the first character whose directionality is one of the four
        		 // right-to-left classes. An empty first line, an empty file or a read error all
        		 // end in false.
        		 for( int i = 0; i < firstline.length(); i++ ) {       			 
        			 byte directionality = Character.getDirectionality( firstline.charAt( i ) );
        			 isRTL = (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
        					 	directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC  ||
        					 	directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING  ||
        					 	directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE );
        			 
        			 if (isRTL) {
        		           return true;
        		        }
        		 }
        		
        	}
        	
        	return false;
        }
        catch (Exception e)
        {
            log.e(e);
        }
        finally
        {
            if (null != reader)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    log.e(e);
                }
            }
        }
        return false;
    }
    
    public static String readFileContent(String filePath)
    {
        return readFileContent(filePath, "UTF-8");
    }

    public static String readFileContent(String filePath, String charset) {
        File file = new File(filePath);
        // Returns null for a missing path or a directory, and also when reading fails.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readInputStream(in, charset);
        } catch (Exception e) {
            log.e(e);
        }
        return null;
    }

    public static String readInputStream(InputStream in)
    {
        return readInputStream(in, "UTF-8");
    }

    public static String readInputStream(InputStream in, String charset)
    {
        try
        {
            StringBuffer strContent = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset), 1024);
            char[] buf = new char[1024];
            int i = -1;
            while ((i = reader.read(buf)) != -1)
            {
                strContent.append(buf, 0, i);
            }
            // The caller's stream is closed here after a successful read, so it cannot be reused
            // afterwards.
            in.close();

            return strContent.toString();
        }
        catch (Exception e)
        {
            log.e(e);
        }
        return null;
    }

    /**
     * 清理磁盘空间
     *
     * @param logDir    清理文件夹的路径
     * @param exclude  不需要删除的文件
     * @param needSize  需要的空间大小（字节）
     * @param againClearAll 空间仍不足时是否再清理全部文件
     * @return 空间是否足够
     */
    public static boolean cleanDisk(String logDir, List<String> exclude, long needSize, boolean againClearAll) throws InterruptedException
    {
        // Compares needSize with free external bytes. When storage is unmounted freeSize is -1, so
        // any non-negative need triggers cleanup and the method returns false.
        long needTotalSize = needSize ;
        long freeSize = getFreeSpaceSize();

        if(needTotalSize > freeSize )
        {
            log.d("cleanDisk start,needTotalSize:" + needTotalSize + ",freeSize:" + freeSize + ",againClearAll:" + againClearAll);
            // The first pass deletes every file under logDir except excluded absolute paths;
            // directories themselves are kept.
            cleanDisk( new File(logDir), exclude );
            // Waits two seconds before measuring again, so the space freed by the deletions is
            // counted.
            Thread.sleep(2000);

            freeSize = getFreeSpaceSize();
            if( (needTotalSize > freeSize ) && againClearAll )
            {
                log.d("cleanDisk againClearAll！");
                // A null exclude list makes the second pass delete excluded files as well.
                cleanDisk(new File(logDir), null);
                Thread.sleep(2000);

                freeSize = getFreeSpaceSize();
            }

            log.d("cleanDisk end,needTotalSize:" + needTotalSize + ",freeSize:" + freeSize);
            if( needTotalSize > freeSize )
                return false;
        }

        return true;
    }

    // 清理磁盘空间
    public static void cleanDisk(File file, List<String> exclude)
    {
        if (null == file || !file.exists())
        {
            return;
        }
        if (file.isFile() )
        {
            // Exclusions match the file's absolute path string exactly; a relative path in the
            // list never matches.
            if(null == exclude || !exclude.contains(file.getAbsolutePath()))
            {
                log.e("删除文件:"+file.getAbsolutePath());
                file.delete();
            }
        }
        else if (file.isDirectory())
        {
            // Recurses depth-first. listFiles can return null (for example on an I/O error), and
            // that case is skipped.
            File[] subfiles = file.listFiles();
            if (null != subfiles)
            {
                for (File f : subfiles)
                {
                    cleanDisk(f, exclude);
                }
            }
        }
    }
    
    public static String getString(
            final byte[] b, 
            final String charset) {
    	if (b == null) {
    		throw new IllegalArgumentException("Parameter may not be null");
		}
    	return getString(b, 0, b.length, charset);
    	}

	public static String getString(
			final byte[] b, 
			int offset, int length, 
			final String charset) {
		if (b == null) {
			throw new IllegalArgumentException("Parameter may not be null");
		}
		if (charset == null || charset.length() == 0) {
			throw new IllegalArgumentException("charset may not be null or empty");
		}
		try {
			return new String(b, offset, length, charset);
		} catch (UnsupportedEncodingException e) {
			// An unsupported charset name falls back to the platform default decoding instead of
			// failing; a null array or an empty charset throws IllegalArgumentException.
			return new String(b, offset, length);
		}
	}

    public static boolean write2File( String content , String filename )
    {
        // Creates or truncates the file. The content is encoded with the platform default charset.
        try (FileOutputStream fileOutputStream = new FileOutputStream( filename ))
        {
            fileOutputStream.write( content.getBytes() );
            fileOutputStream.flush();
            // sync forces the written bytes to the storage device before true is returned. Any
            // exception, including null content, gives false.
            fileOutputStream.getFD().sync();
        }
        catch (Exception e)
        {
            log.e(e);
            return false ;
        }
    	return true ;
    }
    
    public static boolean deleteDirectory(String dirName)
    {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!dirName.endsWith(File.separator))
            dirName = dirName + File.separator;

        File dirFile = new File(dirName);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        // 删除文件夹中的所有文件包括子目录
        File[] files = dirFile.listFiles();
        // Stops at the first child that cannot be deleted and returns false, leaving the remaining
        // children and the directory in place.
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                flag = files[i].delete();
                if (!flag) {
                    break;
                }
            } // 删除子目录
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }

        if (!flag) {
            return false;
        }

        // 删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 复制单个文件
     *
     * @param oldfile File 原文件
     * @param newFile File 复制后的文件
     * @return boolean
     */
    public static boolean fileCopy(File oldfile, File newFile)
    {
        log.d("fileCopy "+oldfile.getAbsolutePath()+" "+newFile.getAbsolutePath());
        try
        {
            // Copies only when the source is an existing regular file; otherwise false is returned
            // without touching the target.
            if ( oldfile.exists() && oldfile.isFile() )
            { //文件存在时
                // An existing target file is deleted first, although FileOutputStream would
                // truncate it anyway.
                if( newFile.isFile() && newFile.exists())
                    newFile.delete();

                try (InputStream inStream = new FileInputStream(oldfile); //读入原文件
                     OutputStream fs = new FileOutputStream(newFile))
                {
                    byte[] buffer = new byte[1024];
                    int byteread = 0;
                    // Copies in 1 KiB chunks and flushes after each one. A failure partway
                    // through, such as a missing parent directory, is logged and gives false.
                    while ((byteread = inStream.read(buffer)) != -1)
                    {
                        fs.write(buffer, 0, byteread);
                        fs.flush();
                    }
                }

                log.d("fileCopy ok "+oldfile.getAbsolutePath()+" -> "+newFile.getAbsolutePath());
                return true;
            }
        }
        catch (Exception e)
        {
            log.e(e);
        }
        log.d("fileCopy fail "+oldfile.getAbsolutePath()+" "+newFile.getAbsolutePath());
        return false;
    }

    public static String getAssetsFile(Context context, String fileName)
    {
        StringBuilder sb = new StringBuilder();
        // Decodes the asset as UTF-8. Never returns null: if opening fails the result is "", and
        // if a read fails midway it holds whatever text was read so far.
        try (InputStream in = context.getAssets().open(fileName);
             InputStreamReader inputReader = new InputStreamReader(in, "UTF-8"))
        {
            char[] buffer = new char[1024];

            while (true)
            {
                int c = inputReader.read(buffer, 0, buffer.length);
                if (c < 0)
                {
                    break;
                }

                sb.append(buffer, 0, c);
            }
        }
        catch (IOException e)
        {
            log.e(e);
        }
        return sb.toString();
    }
}
