/*
 * Keeps downloaded lesson media in an app-private, no-backup directory and names each file by a
 * hash of its key. A caller writes into the file from partFile, then passes it to commitMedia.
 * commitMedia renames it to the final name, whose extension comes from the MIME type. It then
 * records the name, version, MIME type, title and size in a private preferences index, under keys
 * suffixed with the same hash. getCachedFile, getVersion and getMime read that index back, so a
 * file is found only after a commit has stored its name.
 */
package ir.melrorex.direct;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

abstract class OfflineMediaStore {
    /**
     * Creates the directory on demand, plus an empty .nomedia marker, which Android media scanning
     * treats as a request to skip the folder.
     */
    static File offlineDir(Context c) throws IOException {
        File d=new File(c.getNoBackupFilesDir(),"offline_lessons"); if(!d.exists() && !d.mkdirs()) throw new IOException("offline_directory_failed");
        File nomedia=new File(d,".nomedia"); if(!nomedia.exists()){FileOutputStream nm=new FileOutputStream(nomedia); nm.close();}
        return d;
    }
    private static SharedPreferences prefs(Context c){return c.getSharedPreferences("melrorex_offline_media",Context.MODE_PRIVATE);}
    // Hex of the first 12 bytes of the key's SHA-256 digest.
    private static String hashKey(String key){
        // Produces 24 hex characters; a null key hashes like the empty string, and the fallback
        // uses String.hashCode instead.
        try{MessageDigest md=MessageDigest.getInstance("SHA-256"); byte[] h=md.digest((key==null?"":key).getBytes(StandardCharsets.UTF_8)); StringBuilder sb=new StringBuilder(); for(int i=0;i<12;i++) sb.append(String.format(Locale.US,"%02x",h[i])); return sb.toString();}
        catch(NoSuchAlgorithmException e){return Integer.toHexString((key==null?"":key).hashCode());}
    }
    private static String extensionFor(String mime){
        String m=mime==null?"":mime.toLowerCase(Locale.US);
        // The first match wins, so "audio/webm" gives .webm, "audio/mpeg" gives .mp3, and a null
        // or unrecognized type gives .media.
        if(m.contains("mp4")) return ".mp4"; if(m.contains("webm")) return ".webm"; if(m.contains("mpeg")||m.contains("mp3")) return ".mp3";
        if(m.contains("mp4a")||m.contains("m4a")||m.contains("aac")) return ".m4a"; if(m.contains("ogg")) return ".ogg"; return ".media";
    }
    static File partFile(Context c,String key) throws IOException {return new File(offlineDir(c),hashKey(key)+".part");}
    static File mediaFile(Context c,String key,String mime) throws IOException {return new File(offlineDir(c),hashKey(key)+extensionFor(mime));}
    static void commitMedia(Context c,String key,String title,String version,String mime,File tmp) throws IOException {
        File finalFile=mediaFile(c,key,mime); File dir=offlineDir(c); String prefix=hashKey(key)+"."; File[] files=dir.listFiles();
        // Remove stale files of the same key except the temp and target files.
        if(files!=null) for(File f:files) if(f.getName().startsWith(prefix) && !f.equals(tmp) && !f.equals(finalFile)) f.delete();
        // Either failure throws before the preferences index is rewritten.
        if(finalFile.exists() && !finalFile.delete()) throw new IOException("old_media_delete_failed");
        if(!tmp.renameTo(finalFile)) throw new IOException("media_commit_failed");
        // commit() writes synchronously and reports success, so a failed index write is caught
        // here and the renamed file is removed rather than left unindexed.
        boolean ok=prefs(c).edit().putString("file_"+hashKey(key),finalFile.getName()).putString("version_"+hashKey(key),version==null?"":version).putString("mime_"+hashKey(key),mime==null?"":mime).putString("title_"+hashKey(key),title==null?"":title).putLong("bytes_"+hashKey(key),finalFile.length()).commit();
        if(!ok){finalFile.delete(); throw new IOException("media_index_commit_failed");}
    }
    /**
     * Rebuilds the path from the stored name without calling offlineDir, so it never creates the
     * directory; an absent or zero-length file also yields null.
     */
    static File getCachedFile(Context c,String key){String fname=prefs(c).getString("file_"+hashKey(key),""); if(fname.isEmpty()) return null; File f=new File(c.getNoBackupFilesDir(),"offline_lessons"+File.separator+fname); return f.isFile()&&f.length()>0?f:null;}
    /**
     * Returns "" when the key was never committed.
     */
    static String getVersion(Context c,String key){return prefs(c).getString("version_"+hashKey(key),"");}
    /**
     * The fallback (null read as "") is used only when nothing was stored; a committed null MIME
     * was saved as "" and comes back as "".
     */
    static String getMime(Context c,String key,String fallback){return prefs(c).getString("mime_"+hashKey(key),fallback==null?"":fallback);}
}
