/*
 * Scans external storage for files whose names end with one of a fixed list of suffixes, sorts
 * them into per-category lists, and then searches those lists for duplicates by name, by size and
 * by content. One shared instance holds the category map: collectRequiredContent() rebuilds it,
 * fills it on a worker thread, reports through the ScanListener and then opens the scanDone latch.
 * findAllDuplication() and findDuplicationBy() each start their own thread, which waits on that
 * latch, runs the three searches per category and hands a map keyed "Name", "Size" and "Exact" to
 * the DuplicateListener. Content matching first groups files by size, then compares pairs with
 * contentEquals(), which reads small files whole and samples three blocks of larger ones.
 */
package com.garnovan.duplicateremover.filecleaner.backgroundtask

import android.content.Context
import android.os.Environment
import android.util.Log

import com.garnovan.duplicateremover.filecleaner.R
import com.garnovan.duplicateremover.filecleaner.interfaces.DuplicateListener
import com.garnovan.duplicateremover.filecleaner.interfaces.ScanListener
import com.garnovan.duplicateremover.filecleaner.models.Duplicate

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CountDownLatch

import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils

/**
 * The private constructor means instances come only from createIntance(); the Context given there
 * is kept to read the category keys from string resources.
 */
class FindDuplicateFiles private constructor(ctx: Context) {

    private val TAG = "FindDuplicateFile"

    /**
     * Held for the instance's lifetime and used only for getString() lookups of category keys.
     */
    private var context:Context = ctx

    /**
     * Maps each category key to the files found in it. collectRequiredContent() swaps in a new map
     * before each scan, so a reference taken earlier through getContent() keeps the old map, and
     * one taken during a scan sees the new map filling.
     */
    private var requiredContent = HashMap<String, ArrayList<File>>()

    /**
     * Captured when a search starts, so replacing it later affects only later searches; its
     * callbacks run on the search thread.
     */
    private var duplicateListener:DuplicateListener? = null

    /**
     * Read by the scan thread itself when it starts and when it finishes, so whichever listener is
     * set at those moments gets the calls, on that thread.
     */
    private var scanListener:ScanListener? = null

    // Opened when a scan has finished; searches wait on it, so a search asked for before or
    // during a scan works on what that scan found.
    @Volatile private var scanDone = CountDownLatch(1)

    companion object {
        // Process-wide instance, created lazily and dropped by destroy().
        private var instance: FindDuplicateFiles? = null

        // Returns the existing instance if there is one, ignoring ctx in that case; otherwise
        // builds one around ctx.
        fun createIntance(ctx:Context): FindDuplicateFiles {
            if (instance == null)
                instance = FindDuplicateFiles(ctx)

            return instance!!
        }
        
        // Returns null until createIntance() has run, and again after destroy().
        fun getInstanceIfCreated(): FindDuplicateFiles? {
            if (instance == null) return null else return instance
        }
    }

    /**
     * Empties the current category map and drops the shared instance, so the next createIntance()
     * builds a fresh one; code still holding this instance sees an empty map, on which
     * findAllDuplication() returns false.
     */
    fun destroy(){
        requiredContent.clear()
        instance = null
    }

    /**
     * Returns the live map, not a copy; during a scan the worker thread is adding to it.
     */
    fun getContent(): HashMap<String, ArrayList<File>> {
        return requiredContent
    }

    fun setScanListener(listener:ScanListener){
        scanListener = listener
    }

    fun setDuplicateListener(listener: DuplicateListener){
        duplicateListener = listener
    }

    /**
     * Starts one scan: seeds every category with an empty list, then walks storage on a new thread
     * and returns at once.
     */
    fun collectRequiredContent(){

        // A latch already opened by an earlier scan is replaced with a closed one, so new searches
        // wait for this scan. If a scan is still running (count 1), the same latch is kept and
        // opens when either scan finishes.
        if (scanDone.count == 0L) scanDone = CountDownLatch(1)
        // Captured so this scan opens the latch it began with, even if a later call swaps the
        // field.
        val done = scanDone
        // Every category key has to be present before the walk, because
        // detectFileTypeAndAddInCategory() adds with !! and a missing key would drop the file.
        requiredContent = HashMap()
        requiredContent[context.getString(R.string.apk)] = ArrayList()
        requiredContent[context.getString(R.string.zip)] = ArrayList()
        requiredContent[context.getString(R.string.vcf)] = ArrayList()
        requiredContent[context.getString(R.string.mp3)] = ArrayList()
        requiredContent[context.getString(R.string.aac)] = ArrayList()
        requiredContent[context.getString(R.string.amr)] = ArrayList()
        requiredContent[context.getString(R.string.m4a)] = ArrayList()
        requiredContent[context.getString(R.string.ogg)] = ArrayList()
        requiredContent[context.getString(R.string.wav)] = ArrayList()
        requiredContent[context.getString(R.string.flac)] = ArrayList()
        requiredContent[context.getString(R.string._3gp)] = ArrayList()
        requiredContent[context.getString(R.string.avi)] = ArrayList()
        requiredContent[context.getString(R.string.mp4)] = ArrayList()
        requiredContent[context.getString(R.string.mkv)] = ArrayList()
        requiredContent[context.getString(R.string.webm)] = ArrayList()
        requiredContent[context.getString(R.string.jpg)] = ArrayList()
        requiredContent[context.getString(R.string.jpeg)] = ArrayList()
        requiredContent[context.getString(R.string.png)] = ArrayList()
        requiredContent[context.getString(R.string.bmp)] = ArrayList()
        requiredContent[context.getString(R.string.gif)] = ArrayList()
        requiredContent[context.getString(R.string.doc)] = ArrayList()
        requiredContent[context.getString(R.string.docx)] = ArrayList()
        requiredContent[context.getString(R.string.html)] = ArrayList()
        requiredContent[context.getString(R.string.pdf)] = ArrayList()
        requiredContent[context.getString(R.string.txt)] = ArrayList()
        requiredContent[context.getString(R.string.xml)] = ArrayList()
        requiredContent[context.getString(R.string.xlsx)] = ArrayList()
        requiredContent[context.getString(R.string.js)] = ArrayList()
        requiredContent[context.getString(R.string.css)] = ArrayList()
        requiredContent[context.getString(R.string.dat)] = ArrayList()
        requiredContent[context.getString(R.string.cache)] = ArrayList()
        requiredContent[context.getString(R.string.nomedia)] = ArrayList()
        requiredContent[context.getString(R.string.emptyshow)] = ArrayList()

        // Order matters: start callback, walk, completion callback with the filled map, then
        // countDown(), so waiting searches begin only after the scan listener has been told.
        val thread = Thread(Runnable {
            scanListener?.contentStartScanning()

            collectRequiredFiles()

            scanListener?.contentCompleteScanning(requiredContent)
            done.countDown()
        })
        thread.start()
    }


    /**
     * Returns false only when the category map is empty. It returns true as soon as the worker
     * thread starts, and results arrive later, once the scan has finished, through
     * completeDuplication() of the listener that was set when this was called.
     */
    fun findAllDuplication():Boolean{

        // Checked on the calling thread; the map is empty only before the first scan or after
        // destroy().
        if (requiredContent.size<=0){ return false }

        // Captured now, so the listener set when the search was asked for receives its results.
        val listener = duplicateListener
        val thread = Thread( Runnable {

            // Blocks this worker thread, not the caller, which has already returned true.
            scanDone.await()
            listener?.findDuplicationStart()

            // Result shape: "Name", "Size" and "Exact" each get one map per category, added in the
            // same step, so index i refers to the same category in all three lists.
            val map = HashMap<String, ArrayList<HashMap<String, ArrayList<Duplicate>>>>()

            map["Name"] = ArrayList()
            map["Size"] = ArrayList()
            map["Exact"] = ArrayList()

            // mapKeys is used only to visit every entry; the map it builds is discarded. An
            // exception in any category ends this thread before completeDuplication() is called.
            requiredContent.mapKeys {

                val mapName = findDuplicatesByName(it.key, requiredContent[it.key]!!)
                val mapSize = findDuplicatesBySize(it.key, requiredContent[it.key]!!)
                val mapFile = findExactDuplicates(it.key, requiredContent[it.key]!!)

                map["Name"]!!.add(mapName)
                map["Size"]!!.add(mapSize)
                map["Exact"]!!.add(mapFile)

            }

            listener?.completeDuplication(map)

        } )

        thread.start()

        return true
    }


    /**
     * Works like findAllDuplication(), but only for the listed category keys and in list order; an
     * empty list returns false without starting a thread.
     */
    fun findDuplicationBy(extensions:ArrayList<String>):Boolean{

        if (extensions.size<=0){ return false }

        val listener = duplicateListener
        val thread = Thread( Runnable {

            scanDone.await()
            listener?.findDuplicationStart()

            val map = HashMap<String, ArrayList<HashMap<String, ArrayList<Duplicate>>>>()

            map["Name"] = ArrayList()
            map["Size"] = ArrayList()
            map["Exact"] = ArrayList()

            for (ext in extensions){

                try {
                    // A key not in the map makes !! throw; that category is logged and left out
                    // while the others still run, so the result lists can be shorter than
                    // extensions.
                    val mapName   = findDuplicatesByName(ext, requiredContent[ext]!!)
                    val mapSize = findDuplicatesBySize(ext, requiredContent[ext]!!)
                    val mapFile = findExactDuplicates(ext, requiredContent[ext]!!)

                    map["Name"]!!.add(mapName)
                    map["Size"]!!.add(mapSize)
                    map["Exact"]!!.add(mapFile)
                }catch (e:Exception){Log.e(TAG, "ERROR")}

            }

            listener?.completeDuplication(map)

        } )

        thread.start()

        return true
    }

    /**
     * Runs on the calling thread; collectRequiredContent() calls it from its worker. Called
     * directly, it adds to the current map without opening the latch.
     */
    fun collectRequiredFiles(){
        //Top-level entries of the external storage root
        val paths = getExternalStorageDirectories()

        if (paths.isNotEmpty()) {

            Log.d(TAG, "Total Paths are: " + paths.size)

            // An entry with children is walked child by child; a childless entry is classified
            // only if it is a plain file, so empty folders add nothing.
            for (pathTtoDocument in paths) {

                //Check either document exists or not
                if (pathTtoDocument.exists()) {

                    // listFiles() gives null for a plain file or an unreadable folder, which sends
                    // plain files to the else branch.
                    val filesInDocument = pathTtoDocument.listFiles()

                    //Document has files and directories
                    if (filesInDocument != null && filesInDocument.isNotEmpty()) {
                        for (sub in filesInDocument) {
                            if (sub != null) {
                                getAllRequiredContent(sub)
                            }
                        }
                    } else if (pathTtoDocument.isFile) { //Document has no files and directories
                        getAllRequiredContent(pathTtoDocument)
                    }
                }
            }
        }
    }


    /**
     * Depth-first walk: subfolders recurse and everything else is classified by name, so the
     * recursion depth follows the folder nesting.
     */
    private fun getAllRequiredContent(pathToDocument: File?) {

        if (pathToDocument == null) return

        //if path object is holding directory with sub-directories and sub-files
        if (pathToDocument.isDirectory) {

            // will hold the list of files and directories internally
            val fileList = pathToDocument.listFiles()

            if (fileList != null && fileList.isNotEmpty()) {

                for (pathTemp in fileList) {

                    if (pathTemp != null) {

                        if (pathTemp.isDirectory) {

                            getAllRequiredContent(pathTemp)

                        } else   //directory holds sub-files
                            detectFileTypeAndAddInCategory(pathTemp)

                    }
                }
            }
        } else if (pathToDocument.isFile) {  // if pathToDocument is holding only file

            detectFileTypeAndAddInCategory(pathToDocument)

        }
    }

    /**
     * Returns the top-level entries of the external storage root, or an empty array when the root
     * is null, can't be listed, or listing throws.
     */
    private fun getExternalStorageDirectories(): Array<File> {
        var lists: MutableList<File> = ArrayList()

        val sd = Environment.getExternalStorageDirectory()     // Gets the external storage Directory

        if (sd != null) {
            try {
                if (sd.listFiles() != null) {
                    // listFiles() is called a second time here, so if the entries change between
                    // the two calls, the second listing is the one kept.
                    lists = sd.listFiles().toCollection(ArrayList())    //First get the main directory of external storage
                }
            } catch (e: Exception) { //Ignore Exception
            }

        }

        return lists.toTypedArray()
    }

    /**
     * Suffix tests run in order and the first match wins. Matching is case-sensitive, so "A.JPG"
     * is not matched, and names with none of the listed suffixes are dropped. Example:
     * "notes.docx" goes to the docx list, since it does not end with ".doc".
     */
    private fun detectFileTypeAndAddInCategory(pathToFile: File) {
        val fileName = pathToFile.name

        try {
            if (requiredContent == null) {
                requiredContent = HashMap()
            }

            if (fileName.endsWith(".apk")) {
                requiredContent[context.getString(R.string.apk)]!!.add(pathToFile)
            } else if (fileName.endsWith(".zip")) {
                requiredContent[context.getString(R.string.zip)]!!.add(pathToFile)
            } else if (fileName.endsWith(".vcf")) {
                requiredContent[context.getString(R.string.vcf)]!!.add(pathToFile)
            } else if (fileName.endsWith(".mp3")) {
                requiredContent[context.getString(R.string.mp3)]!!.add(pathToFile)
            } else if (fileName.endsWith(".aac")) {
                requiredContent[context.getString(R.string.aac)]!!.add(pathToFile)
            } else if (fileName.endsWith(".amr")) {
                requiredContent[context.getString(R.string.amr)]!!.add(pathToFile)
            } else if (fileName.endsWith(".m4a")) {
                requiredContent[context.getString(R.string.m4a)]!!.add(pathToFile)
            } else if (fileName.endsWith(".ogg")) {
                requiredContent[context.getString(R.string.ogg)]!!.add(pathToFile)
            } else if (fileName.endsWith(".wav")) {
                requiredContent[context.getString(R.string.wav)]!!.add(pathToFile)
            } else if (fileName.endsWith(".flac")) {
                requiredContent[context.getString(R.string.flac)]!!.add(pathToFile)
            } else if (fileName.endsWith(".3gp")) {
                requiredContent[context.getString(R.string._3gp)]!!.add(pathToFile)
            } else if (fileName.endsWith(".avi")) {
                requiredContent[context.getString(R.string.avi)]!!.add(pathToFile)
            } else if (fileName.endsWith(".mp4")) {
                requiredContent[context.getString(R.string.mp4)]!!.add(pathToFile)
            } else if (fileName.endsWith(".mkv")) {
                requiredContent[context.getString(R.string.mkv)]!!.add(pathToFile)
            } else if (fileName.endsWith(".webm")) {
                requiredContent[context.getString(R.string.webm)]!!.add(pathToFile)
            } else if (fileName.endsWith(".jpg")) {
                requiredContent[context.getString(R.string.jpg)]!!.add(pathToFile)
            } else if (fileName.endsWith(".jpeg")) {
                requiredContent[context.getString(R.string.jpeg)]!!.add(pathToFile)
            } else if (fileName.endsWith(".png")) {
                requiredContent[context.getString(R.string.png)]!!.add(pathToFile)
            } else if (fileName.endsWith(".bmp")) {
                requiredContent[context.getString(R.string.bmp)]!!.add(pathToFile)
            } else if (fileName.endsWith(".gif")) {
                requiredContent[context.getString(R.string.gif)]!!.add(pathToFile)
            } else if (fileName.endsWith(".doc")) {
                requiredContent[context.getString(R.string.doc)]!!.add(pathToFile)
            } else if (fileName.endsWith(".docx")) {
                requiredContent[context.getString(R.string.docx)]!!.add(pathToFile)
            } else if (fileName.endsWith(".html")) {
                requiredContent[context.getString(R.string.html)]!!.add(pathToFile)
            } else if (fileName.endsWith(".pdf")) {
                requiredContent[context.getString(R.string.pdf)]!!.add(pathToFile)
            } else if (fileName.endsWith(".txt")) {
                requiredContent[context.getString(R.string.txt)]!!.add(pathToFile)
            } else if (fileName.endsWith(".xml")) {
                requiredContent[context.getString(R.string.xml)]!!.add(pathToFile)
            } else if (fileName.endsWith(".xlsx")) {
                requiredContent[context.getString(R.string.xlsx)]!!.add(pathToFile)
            } else if (fileName.endsWith(".js")) {
                requiredContent[context.getString(R.string.js)]!!.add(pathToFile)
            } else if (fileName.endsWith(".css")) {
                requiredContent[context.getString(R.string.css)]!!.add(pathToFile)
            } else if (fileName.endsWith(".dat")) {
                requiredContent[context.getString(R.string.dat)]!!.add(pathToFile)
            } else if (fileName.endsWith(".cache")) {
                requiredContent[context.getString(R.string.cache)]!!.add(pathToFile)
            } else if (fileName.endsWith(".nomedia")) {
                requiredContent[context.getString(R.string.nomedia)]!!.add(pathToFile)
            } else if (fileName.endsWith(".emptyshow")) {
                requiredContent[context.getString(R.string.emptyshow)]!!.add(pathToFile)
            }

        } catch (e: Exception) {
            //Exception can rise here
        }
    }

    /**
     * Synchronous exact-duplicate search for one category key; returns null if the key is absent
     * and does not wait for a running scan.
     */
    fun getDuplicates(str:String): HashMap <String, ArrayList<Duplicate>>? {
        if (requiredContent[str] != null){
           return findExactDuplicates(str, requiredContent[str])
        }else{ return null }
    }

    /**
     * Files are grouped by size first, because only files of equal length can match. Every ordered
     * pair within a group is then compared, so a group of n files costs n*(n-1) comparisons.
     * Each set of equal files is keyed by the path of its first file, so two different sets of one
     * length stay apart. Example: three identical 4000-byte files give one key with three entries.
     */
    private fun findExactDuplicates(extension: String, arrayList: ArrayList<File>?) : HashMap <String, ArrayList<Duplicate>>{
        val duplicates : HashMap <String, ArrayList<Duplicate>> = HashMap()
        if (arrayList!=null) {

            // Only files of equal size can match, so each size group is compared on its own.
            val d = findDuplicatesBySize(extension, arrayList)

            val keys = ArrayList(d.keys)

            val keySize = keys.size

            for (j in 0 until keySize) {

                val dupsList = d.get(keys[j])

                val listSize = dupsList!!.size

                // Both orders of every pair are visited, and only file1 is added each time, so
                // each file of a matching set gets added on a pair where it comes first.
                for (i in 0 until listSize) {
                    for (x in 0 until listSize) {

                        if (i != x && i < listSize && x < listSize) {

                            try {

                                // A Duplicate with no file set throws here, and that pair is
                                // logged and skipped rather than aborting the whole search.
                                val file1 = dupsList[i].file
                                val file2 = dupsList[x].file

                                if (contentEquals(file1,file2)) {

                                    // Either file already in a group puts the pair in it; pairs are
                                    // visited in order, so a set's first pair opens its group.
                                    val key = duplicates.keys.firstOrNull { isFileAlreadyAdded(duplicates, it, file1) || isFileAlreadyAdded(duplicates, it, file2) } ?: file1.absolutePath

                                    var duplicate = Duplicate()

                                    duplicate.file = file1
                                    duplicate.isChecked = true

                                    // A group's first entry is stored unchecked and later ones
                                    // checked. Example: identical A, B, C in that order: pair
                                    // (A,B) opens key A's path with A unchecked, (B,A) adds B
                                    // checked, (C,A) adds C checked, and the other pairs find
                                    // their file already present.
                                    if (duplicates.containsKey(key)) {

                                        val lists = duplicates.get(key)

                                        // The contains() test and the path test both guard the
                                        // add, so a path already in the group is not added twice.
                                        if (!lists!!.contains(duplicate)) {
                                            if (!isDuplicateAlreadyExist(lists, duplicate)) {
                                                lists.add(duplicate)
                                            }
                                        }
                                    } else {

                                        val newArrayList = ArrayList<Duplicate>()

                                        duplicate.isChecked = false

                                        newArrayList.add(duplicate)

                                        duplicates[key] = newArrayList
                                    }
                                }

                            } catch (e: Exception) {
                                Log.e(TAG, "Looking for duplicates" + ": " + e.localizedMessage)
                            }

                        }
                    }
                }
            }
        }

        return duplicates
    }

    /**
     * Returns false if either file is missing or the lengths differ. Equal-length files of 3000
     * bytes or less are compared in full; larger ones only on three 512-byte samples.
     */
    private fun contentEquals(file1 : File, file2 : File): Boolean{

        if (!file1.exists()) return false

        if (!file2.exists()) return false

        if (file1.length() != file2.length()) return false

        // Any failure in the full comparison is printed and counts as not equal.
        if (file1.length() <= 3000) {
            try {
                return FileUtils.contentEquals(file1, file2)
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            return false
        }

        var inputStream1: InputStream? = null
        var inputStream2: InputStream? = null

        try {

            if (!file1.exists()) return false

            // Streams to the files
            inputStream1 = FileInputStream(file1)
            inputStream2 = FileInputStream(file2)
            // Example for a 10000-byte file: the first block reads bytes 0-511; skipping 5000-256
            // = 4744 puts the middle block at 5256-5767; skipping 10000-512-5768 = 3720 puts the
            // last block at 9488-9999.
            val sizeBlock = 512
            // Block 1. Beginning of the file
            // Read 512 bytes from the streams
            val byteData0 = ByteArray(sizeBlock)
            IOUtils.read(inputStream1, byteData0, 0, sizeBlock)
            // Bytes are turned into Strings with ISO-8859-1, which maps every byte to its own
            // character, and then compared. Strings are equal exactly when the bytes are.
            val beginFile1 = String(byteData0, Charsets.ISO_8859_1)

            //Block 2. Middle of the file
            IOUtils.skip(inputStream1, file1.length() / 2 - sizeBlock / 2)
            val byteData2 = ByteArray(sizeBlock)
            IOUtils.read(inputStream1, byteData2, 0, sizeBlock)
            val middleFile1 = String(byteData2, Charsets.ISO_8859_1)
            // The stream stands at length / 2 + 1.5 blocks after the middle sample; skip on to the
            // last block.
            IOUtils.skip(inputStream1, file1.length() - sizeBlock - (file1.length() / 2 + sizeBlock * 3 / 2))
            // Block 3. End fo the file
            val byteData4 = ByteArray(sizeBlock)
            IOUtils.read(inputStream1, byteData4, 0, sizeBlock)
            val endFile1 = String(byteData4, Charsets.ISO_8859_1)
            // You can compare only the first and last blocks,
            // but we've added a heckle middle
            // Second file
            val byteData1 = ByteArray(sizeBlock)
            // The second file is sampled at the same offsets, which line up because both lengths
            // were checked to be equal.
            IOUtils.read(inputStream2, byteData1, 0, sizeBlock)
            val beginFile2 = String(byteData1, Charsets.ISO_8859_1)

            IOUtils.skip(inputStream2, file2.length() / 2 - sizeBlock / 2)
            val byteData3 = ByteArray(sizeBlock)
            IOUtils.read(inputStream2, byteData3, 0, sizeBlock)
            val middleFile2 = String(byteData3, Charsets.ISO_8859_1)
            IOUtils.skip(inputStream2, file2.length() - sizeBlock - (file2.length() / 2 + sizeBlock * 3 / 2))
            val byteData5 = ByteArray(sizeBlock)
            IOUtils.read(inputStream2, byteData5, 0, sizeBlock)

            val endFile2 = String(byteData5, Charsets.ISO_8859_1)

            // All three sample pairs must match; bytes outside the samples are not read, so they
            // play no part in the result.
            if (beginFile1 == beginFile2 && middleFile1 == middleFile2 && endFile1 == endFile2) {
                Log.d(TAG, "Files are equal")
                // Streams are closed on each return here and again in finally; a second close() on
                // a FileInputStream has no effect.
                inputStream1.close()
                inputStream2.close()
                return true
            }

            Log.d(TAG, "Files are not equal")
            inputStream1.close()
            inputStream2.close()
            return false

        } catch (e: FileNotFoundException) {
            // Errors are logged and fall through to the final return false.
            Log.e(TAG, "File not found: "+e.localizedMessage)
        } catch (e: IOException) {
            Log.e(TAG, "IOException: "+e.localizedMessage)
        } catch (e: Throwable) {
            // any other failure counts as "not equal"
        } finally {
            try {
                inputStream1?.close()
                inputStream2?.close()
            } catch (e: IOException) {
                // ignore
            }

        }

        return false
    }

    /**
     * Groups by exact byte length, keyed as a decimal string followed by the category text, so a
     * tab's categories don't share keys. Only names ending with the category text are considered,
     * and empty files are skipped. Example: .jpg files of 1024, 1024 and 2048 bytes leave only key
     * "1024.jpg", holding two entries.
     */
    private fun findDuplicatesBySize(str: String, fs: ArrayList<File>): HashMap<String, ArrayList<Duplicate>> {

        val duplicates = HashMap<String, ArrayList<Duplicate>>()

            for (f in fs) {

                val fileName = f.name

                if (fileName.endsWith(str) && f.length() > 0) {

                    val key = f.length().toString() + str

                    if (duplicates.containsKey(key) && !isFileAlreadyAdded(duplicates, fileName, f)) {
                        val duplicate = Duplicate()
                        duplicate.file = f
                        duplicate.isChecked = true
                        duplicates[key]!!.add(duplicate)
                    } else {

                        val arrayList = ArrayList<Duplicate>()

                        val duplicate = Duplicate()

                        duplicate.file = f

                        duplicate.isChecked = true

                        arrayList.add(duplicate)

                        duplicates[key] = arrayList
                    }
                }
            }

        // Just Remove other single elements
        val list = ArrayList(duplicates.keys)

        // Keys were copied into a list first, so entries can be removed while looping without
        // disturbing iteration over the map.
        val length = list.size

        // Single-entry groups are removed; in each group left, the first entry is unchecked and
        // the rest stay checked.
        for (x in 0 until length) {

            try {

                val dupFiles = duplicates[list[x]]

                if (dupFiles != null && dupFiles.size == 1) {
                    duplicates.remove(list[x])
                } else {
                    duplicates[list[x]]!![0].isChecked = false
                }

            } catch (e: Exception) {
                Log.e(TAG, "Exception in removing singles" + e.localizedMessage)
            }

        }

        return duplicates
    }

    /**
     * Groups files of positive length by bare file name, whatever their folder, then drops
     * single-entry groups and unchecks the first entry of each remaining one. Example: /a/x.jpg
     * and /b/x.jpg share key "x.jpg", and the one listed first is unchecked.
     */
    private fun findDuplicatesByName(str: String, fs: ArrayList<File>): HashMap<String, ArrayList<Duplicate>> {

        val duplicates = HashMap<String, ArrayList<Duplicate>>()

        for (f in fs) {
            val fileName = f.name

            if (str.endsWith(str) && f.length() > 0) {

                val key = fileName

                if (duplicates.containsKey(key) && !isFileAlreadyAdded(duplicates, key, f)) {

                    val duplicate = Duplicate()
                    duplicate.file = f
                    duplicate.isChecked = true

                    duplicates[key]!!.add(duplicate)
                } else {

                    val arrayList = ArrayList<Duplicate>()

                    val duplicate = Duplicate()
                    duplicate.file = f
                    duplicate.isChecked = true

                    arrayList.add(duplicate)

                    duplicates[key] = arrayList
                }
            }
        }

        // Just Remove other single elements
        val list = ArrayList(duplicates.keys)

        val length = list.size

        for (x in 0 until length) {

            try {

                val dupFiles = duplicates[list[x]]

                if (dupFiles!!.size == 1) {
                    duplicates.remove(list[x])
                } else {
                    duplicates[list[x]]!![0].isChecked = false
                }

            } catch (e: Exception) {
                Log.e(TAG, "Exception in removing singles"+e.localizedMessage)
            }

        }

        return duplicates
    }

    /**
     * True when the list under keyName holds an entry with ff's absolute path; false when the key
     * is absent. Paths are compared as strings, not resolved.
     */
    private fun isFileAlreadyAdded(fs: HashMap<String, ArrayList<Duplicate>>, keyName: String, ff: File): Boolean {

        val dupFiles = fs[keyName]

        if (dupFiles != null) {

            for (duplicate in dupFiles) {

                if (duplicate.file != null) {

                    if (ff.absolutePath == duplicate.file.absolutePath) {
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Same path test as isFileAlreadyAdded(), but over a given list; a Duplicate without a file
     * never counts as present.
     */
    private fun isDuplicateAlreadyExist(duplicateList:List<Duplicate>, dup:Duplicate):Boolean{

        if (dup.file != null) {

            for (file in duplicateList) {

                if (file.file != null) {

                    if (file.file.absolutePath == dup.file.absolutePath) {
                        return true
                    }
                }
            }
        }

        return false
    }


}
