/*
 * Keeps a table of favorites for clients bound over a Messenger, does each request off the main
 * thread and messages the outcome back. Clients first send registerWhat with a replyTo Messenger.
 * After that, adds, removes and existence queries reply to every registered client, not only the
 * sender. Inserts and deletes run as Rx observables on the io scheduler and deliver on the main
 * thread, where a filter drops no-op outcomes before the notify action runs. Availability updates
 * use a plain thread and send no reply.
 */
package com.alvavex.svenbenny.applib.services

import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func0
import rx.functions.Func1
import rx.schedulers.Schedulers
import java.io.File
import java.lang.ref.WeakReference

class FavoritesService: Service() {

    /**
     * Opened in onCreate and closed and nulled in onDestroy, so it is non-null only while the
     * service is alive; helpers read it through getDatabase or a non-null assertion.
     */
    var database: FavoritesDatabaseHelper? = null
    /**
     * Reply Messengers of registered clients, changed only on the main thread by the handler,
     * observeOn callbacks and onPostExecute. Each broadcast loops over a copy, so a failed send
     * can remove a client mid-loop without a ConcurrentModificationException.
     */
    var clients: ArrayList<Messenger> = ArrayList()

    override fun onCreate() {
        database = FavoritesDatabaseHelper(applicationContext)
        instance = this
    }

    override fun onDestroy() {
        database!!.close()
        database = null
        instance = null
    }


    /**
     * Built when the service object is constructed, so the Handler binds to the main looper; every
     * client gets this same binder.
     */
    private val messenger: Messenger = Messenger(IncomingHandler(this))


    override fun onBind(intent: Intent): IBinder? {
        return messenger.binder
    }

    /**
     * Emits the new row id, or -1 when the favorite already exists. SQLiteDatabase.insert also
     * yields -1 on failure, so NonNegativeFilter treats both alike and no client is told.
     */
    private class InsertFavoriteOnSubscribe(val service: FavoritesService, val data: Bundle) : Observable.OnSubscribe<Long> {
        override fun call(subscriber: Subscriber<in Long>?) {
            // Type 1 is checked with isIssueDownloaded, type 2 with isFavorite on the issue and
            // vertical pair; any other type is inserted without a duplicate check.
            val noFavorites = data.getInt(favoriteTypeKey)
            val id = data.getString(issueIdKey)
            val verId = data.getString(verticalIdKey)

            // favorite type 1: downloaded issue, type 2: vertical
            if (noFavorites == 1 && service.isIssueDownloaded(id)) {
                subscriber!!.onNext(-1L)
                subscriber.onCompleted()
                return
            }

            if (noFavorites == 2 && service.isFavorite(id, verId)) {
                subscriber!!.onNext(-1L)
                subscriber.onCompleted()
                return
            }

            // The type is stored as text, matching the "1" and "2" arguments the lookup queries
            // bind.
            val contentValues = ContentValues()
            contentValues.put(FavoritesDatabaseHelper.typeColumn, noFavorites.toString())
            contentValues.put(FavoritesDatabaseHelper.issueIdColumn, id)
            contentValues.put(FavoritesDatabaseHelper.issueAvailableColumn, data.getBoolean(isLocalKey))
            contentValues.put(FavoritesDatabaseHelper.verticalIdColumn, verId)
            contentValues.put(FavoritesDatabaseHelper.nameColumn, data.getString(favoriteNameKey))
            contentValues.put(FavoritesDatabaseHelper.verticalNumColumn, data.getInt(verticalNumberKey))
            val db = getDatabase(service)

            val writeableDatabase = db!!.writableDatabase
            val newRowId = writeableDatabase.insert(
                    FavoritesDatabaseHelper.tableName, null, contentValues)

            subscriber!!.onNext(newRowId)
            subscriber.onCompleted()
        }
    }

    companion object {
        val verticalIdKey: String = "verticalID"
        val issueIdKey: String = "issueID"
        val isAvailableKey: String = "isAvailable"
        val favoriteNameKey: String = "favoriteName"
        val verticalNumberKey: String = "verticalNumber"
        val favoriteTypeKey: String = "favoriteType"
        val isLocalKey: String = "isLocal"

        /**
         * Message.what codes; addWhat, removeWhat and addReplyWhat double as the reply codes sent
         * back to clients.
         */
        val registerWhat: Int = 1
        val unregisterWhat: Int = 2
        val addWhat: Int = 3
        val removeWhat: Int = 4
        val addReplyWhat: Int = 5
        val updateWhat: Int = 6

        /**
         * Set in onCreate and cleared in onDestroy, so it is null whenever no service is running.
         */
        var instance: FavoritesService? = null
            private set

        fun getDatabase(me: FavoritesService): FavoritesDatabaseHelper? {
            return me.database
        }
    }

    class IsAvailableCallable(private val service: FavoritesService, private val issueId: String?) : Func0<Observable<Boolean>> {
        override fun call(): Observable<Boolean> {
            return Observable.just(service.isIssueDownloaded(issueId))
        }
    }

    /**
     * Passes only real row ids; a -1 from the insert stops the chain.
     */
    private class NonNegativeFilter : Func1<Long, Boolean> {
        companion object {
            val instance = NonNegativeFilter()
        }

        override fun call(t: Long?): Boolean? {
            return t!! >= 0
        }
    }

    /**
     * Passes only deletions that removed at least one row, so clients hear nothing when nothing
     * matched.
     */
    private class PositiveFilter : Func1<Int, Boolean> {
        companion object {
            val instance = PositiveFilter()
        }

        override fun call(i: Int?): Boolean? {
            return i!! > 0
        }
    }

    /**
     * Sends the request's issue and vertical ids, not the row id, to each registered client.
     */
    private class NotifyAddedAction(private val service: FavoritesService, private val data: Bundle) : Action1<Long> {

        override fun call(famount: Long?){
            run {
                for (client in ArrayList(service.clients)) {
                    val mes = Message.obtain(null, addWhat)
                    val bundle = Bundle()
                    bundle.putString(issueIdKey, data.getString(issueIdKey))
                    bundle.putString(verticalIdKey, data.getString(verticalIdKey))
                    mes.data = bundle
                    try {
                        client.send(mes)
                    } catch (e: RemoteException) {
                        // A RemoteException means that client's process is gone, so it is dropped.
                        service.clients.remove(client)
                    }
                }
            }
        }
    }

    private class DeleteFavoriteOnSubscribe(private val service: FavoritesService, private val data: Bundle) : Observable.OnSubscribe<Int> {
        override fun call(subscriber: Subscriber<in Int>?){
            val db = getDatabase(service)
            val writeableDatabase = db!!.writableDatabase
            val id = data.getString(issueIdKey)
            val verId = data.getString(verticalIdKey)
            var rowId: Int

            // With a vertical id, only that pair is removed. Without one, every row with the issue
            // id goes, whatever its type: issue "A" saved under "v1" and "v2" loses both rows.
            if(verId != null) {
                val where = String.format("%s = ? and %s = ?", FavoritesDatabaseHelper.issueIdColumn, FavoritesDatabaseHelper.verticalIdColumn)
                rowId = writeableDatabase.delete(FavoritesDatabaseHelper.tableName,
                        where, arrayOf(id, verId))
            } else {
                val where = String.format("%s = ?", FavoritesDatabaseHelper.issueIdColumn)
                rowId = writeableDatabase.delete(FavoritesDatabaseHelper.tableName,
                        where, arrayOf(id))
            }

            // Emits the deleted row count for PositiveFilter.
            subscriber!!.onNext(rowId)
            subscriber.onCompleted()
        }
    }

    private class NotifyDeletedAction(private val service: FavoritesService, private val data: Bundle) : Action1<Int> {
        override fun call(famount: Int?){
            for (client in ArrayList(service.clients)) {
                val mes = Message.obtain(null, removeWhat)
                val bundle = Bundle()
                bundle.putString(issueIdKey, data.getString(issueIdKey))
                bundle.putString(verticalIdKey, data.getString(verticalIdKey))
                mes.data = bundle
                try {
                    client.send(mes)
                } catch (e: RemoteException) {
                    service.clients.remove(client)
                }
            }
        }
    }

    class IncomingHandler(service: FavoritesService) : Handler() {

        /**
         * Weak so a queued message does not keep a destroyed service alive; messages arriving
         * after it is collected are dropped.
         */
        private val serviceRef: WeakReference<FavoritesService> = WeakReference(service)

        override fun handleMessage(msg: Message) {

            val service: FavoritesService = serviceRef.get() ?: return

            when(msg.what){
                // Not deduplicated: a client registered twice gets each broadcast twice until it
                // unregisters twice, since remove drops one occurrence.
                registerWhat -> {
                    service.clients.add(msg.replyTo)
                }
                unregisterWhat -> {
                    service.clients.remove(msg.replyTo)
                }
                addWhat -> {
                    val data = msg.data

                    // subscribeOn moves the insert and its duplicate checks to the io pool;
                    // observeOn brings the filter and notification back to the main thread where
                    // clients is touched.
                    rx.Observable.create(FavoritesService.InsertFavoriteOnSubscribe(service, data))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .filter(NonNegativeFilter.instance)
                            .subscribe(FavoritesService.NotifyAddedAction(service, data))
                }
                removeWhat -> {
                    val data = msg.data
                    rx.Observable.create(DeleteFavoriteOnSubscribe(service, data))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .filter(PositiveFilter.instance)
                            .subscribe(NotifyDeletedAction(service, data))
                }
                // The existence answer goes to all registered clients, not just the sender.
                addReplyWhat -> {
                    val data = msg.data
                    val task = service.QueryTask()
                    task.issueId = data.getString(issueIdKey)
                    task.verticalId = data.getString(verticalIdKey)
                    task.execute()
                }
                updateWhat -> {
                    val data = msg.data
                    val issueId = data.getString(issueIdKey)
                    val isAvailable = data.getBoolean(isAvailableKey)

                    // Runs on a new thread with no reply to any client.
                    UpdateFavoriteThread(service, issueId, isAvailable).start()
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * Sets the availability flag on every row with this issue id, whatever its type or vertical.
     */
    class UpdateFavoriteThread(private val service: FavoritesService, private val issueId: String?, private val isAvailable: Boolean) : Thread() {
        override fun run() {
            val writableDatabase = getDatabase(service)!!.writableDatabase
            val vaules = ContentValues()
            vaules.put(FavoritesDatabaseHelper.issueAvailableColumn, isAvailable)
            writableDatabase.update(FavoritesDatabaseHelper.tableName, vaules,
                    FavoritesDatabaseHelper.issueIdColumn + " = ?", arrayOf(issueId))

        }
    }

    /**
     * Inner so it can reach isFavorite, isIssueDownloaded and clients; issueId and verticalId must
     * be set before execute.
     */
    inner class QueryTask : AsyncTask<Void, Void, Boolean>() {
        var issueId: String? = null
        var verticalId: String? = null

        /**
         * A vertical id selects the type 2 lookup; without one it falls back to the type 1
         * download lookup.
         */
        override fun doInBackground(vararg params: Void?): Boolean? {
            return if (verticalId != null) isFavorite(issueId, verticalId)
            else isIssueDownloaded(issueId)
        }

        override fun onPostExecute(result: Boolean?) {
            ArrayList(clients).forEach {
                val message = Message.obtain(null, addReplyWhat)
                val data = Bundle()
                // A match echoes the ids and a miss sends an empty bundle: a query for issue "A"
                // with vertical "v1" replies with both keys when found, otherwise with neither.
                if(result!!) {
                    if(verticalId != null) data.putString(verticalIdKey, verticalId)
                    data.putString(issueIdKey, issueId)
                }
                message.data = data
                try{
                    it.send(message)
                } catch (e: RemoteException) {
                    clients.remove(it)
                }
            }
        }
    }

    /**
     * Reports whether a type 2 row matches both ids; both must be non-null or the assertions throw
     * before the query runs.
     */
    fun isFavorite(id: String?, verId: String?) : Boolean {
        var isFavorite = false
        val db = database!!.readableDatabase
        val sql = "select 1 from ${FavoritesDatabaseHelper.tableName}" +
                " where ${FavoritesDatabaseHelper.typeColumn} = ? and ${FavoritesDatabaseHelper.issueIdColumn} = ? and ${FavoritesDatabaseHelper.verticalIdColumn}= ?"
        // favorite type 2: vertical
        val cursor: Cursor = db.rawQuery(sql,
                arrayOf("2", id!!, verId!!))

        // moveToFirst is true only when the select returned a row; the cursor is closed either
        // way.
        if(!cursor.isClosed && cursor.moveToFirst()) isFavorite = true

        cursor.close()

        return isFavorite
    }

    /**
     * Looks up a type 1 row whose issue id column equals a built path rather than the bare id.
     */
    fun isIssueDownloaded(id: String?) : Boolean {
        val db = database!!.readableDatabase
        val sql = "select 1 from ${FavoritesDatabaseHelper.tableName}" +
                " where ${FavoritesDatabaseHelper.typeColumn} = ? and ${FavoritesDatabaseHelper.issueIdColumn} = ?"
        // The app's external downloads directory, then "my_issues", then the id: for id "42" the
        // path ends in my_issues/42.
        val downloadFolder = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() +
                File.separator + "my_issues" + File.separator + id
        // favorite type 1: downloaded issue
        val cursor: Cursor = db.rawQuery(sql,
                arrayOf("1", downloadFolder))
        var isDownloaded = cursor.moveToFirst()
        cursor.close()
        return isDownloaded
    }

}
