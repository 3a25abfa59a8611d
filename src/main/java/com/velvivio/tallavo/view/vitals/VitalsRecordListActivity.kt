/*
 * Shows a paged list of vitals records for one device type, BP or BG, taken from the "device_type"
 * extra, and reloads it on create, on swipe-to-refresh and when the bound service reports an
 * upload with a positive count. getList builds a fresh paged-list pipeline on each call, and its
 * boundary callback shows or hides the empty layout. onResume starts ScheduleService, builds a new
 * ServiceConnection and binds to BGService or BPService. onPause unbinds, and onDestroy stops the
 * service and unbinds again, recording any exception to Crashlytics.
 */
package com.velvivio.tallavo.view.vitals

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.velvivio.tallavo.R
import com.velvivio.tallavo.api.datasource.VitasRecordDataSource
import com.velvivio.tallavo.databinding.ActivityVitasRecordBpBinding
import com.velvivio.tallavo.peldeza.bluetooth.le.Utils
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.model.api.response.Record
import com.velvivio.tallavo.service.BGService
import com.velvivio.tallavo.service.BPService
import com.velvivio.tallavo.service.ScheduleService
import com.velvivio.tallavo.service.VelveRiaService
import com.velvivio.tallavo.view.widget.adapter.RecordBloodAdapter

class VitalsRecordListActivity : AppCompatActivity() {

    /**
     * Set only in onCreate from the intent extra; later code uses mType!!, relying on onCreate
     * having thrown if the extra was absent.
     */
    var mType: Device.Type? = null

    lateinit var mBinding: ActivityVitasRecordBpBinding
    private lateinit var mServiceConnection: ServiceConnection
    private var velveRiaService: VelveRiaService? = null
    val REQUEST_DEVICE_INFO = 202

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.elevation = 8f
        // A type other than BP or BG keeps the default title but is still passed to the adapter
        // and data source.
        if (intent.hasExtra("device_type")) {
            mType = intent.getSerializableExtra("device_type") as Device.Type
            if(mType == Device.Type.BP) {
                setTitle(R.string.vitas_title_blood_pressure)
            } else if(mType == Device.Type.BG) {
                setTitle(R.string.vitas_title_blood_test)
            }
        } else {
            throw Exception("should init with device type")
        }
        Utils.centerTitle(this, true, true)

        // The binding must exist before getList runs, since getList reads the list, the refresh
        // layout and the empty layout.
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_vitas_record_bp)
        mBinding.list.layoutManager = LinearLayoutManager(this)
        mBinding.list.adapter =
            RecordBloodAdapter(mType)
        mBinding.swipeRefreshLayout.setOnRefreshListener {
            getList()
        }
        mBinding.sync.setOnClickListener {
            startActivity(
                Intent(this, VitasMachineConnectInstructionActivity::class.java)
                    .putExtra("device_type", mType)
            )
        }
        getList()
    }

    /**
     * Each call creates a new data source factory and a new LiveData observed with this activity's
     * lifecycle, and the adapter receives each PagedList through submitList.
     */
    fun getList() {
        val dataSourceFactory = VitasRecordDataSource.VitasRecordDataSourceFactory(
            this,
            mBinding.swipeRefreshLayout,
            mType!!
        )
        // With placeholders off, the list holds only records already loaded; with a prefetch
        // distance of 6, the next page is requested once binding reaches within 6 items of the
        // loaded end.
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPrefetchDistance(6).build()
        LivePagedListBuilder(dataSourceFactory, config).setBoundaryCallback(object :
            PagedList.BoundaryCallback<Record>() {
            // Runs when the initial load returns no records, so the empty layout is shown.
            override fun onZeroItemsLoaded() {
                super.onZeroItemsLoaded()
                mBinding.emptyLayout.visibility = View.VISIBLE
            }

            // Runs once the first record is loaded, so the empty layout is hidden again.
            override fun onItemAtFrontLoaded(itemAtFront: Record) {
                super.onItemAtFrontLoaded(itemAtFront)
                mBinding.emptyLayout.visibility = View.GONE
            }
        }).build().observe(this, {
            (mBinding.list.adapter as RecordBloodAdapter).submitList(it)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_device, menu)

        return super.onCreateOptionsMenu(menu)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.info) {
            // The detail screen's result comes back through onActivityResult with
            // REQUEST_DEVICE_INFO.
            startActivityForResult(
                Intent(this, VitasDeviceDetailActivity::class.java)
                    .putExtra("device_type", mType), REQUEST_DEVICE_INFO
            )

        } else if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    fun initServiceConnection() {
        // onServiceConnected casts the binder to VelveRiaService.VelveRiaBinder, so BGService and
        // BPService must return that binder type or the cast throws.
        mServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                velveRiaService = (service as VelveRiaService.VelveRiaBinder).service
                velveRiaService!!.setOnStatusListener(object : VelveRiaService.OnConnectionStatusListener {

                    override fun onUploaded(count: Int) {
                        // The update is posted to the UI thread because getList touches views and
                        // LiveData.observe must run on the main thread. A count of 0 skips the
                        // reload.
                        runOnUiThread {
                            if (count > 0) {
                                getList()
                            }
                        }
                    }

                })
            }

            // Rebind when the service goes away unexpectedly
            override fun onServiceDisconnected(name: ComponentName) {
                // The service class is chosen the same way as in onResume: BG maps to BGService,
                // and any other type maps to BPService.
                val serviceClass =
                    if (mType == Device.Type.BG) BGService::class.java else BPService::class.java

                bindService(
                    Intent(
                        this@VitalsRecordListActivity,
                        serviceClass
                    ), mServiceConnection, 0
                )
            }
        }
    }

    override fun onDestroy() {
        try {
            // unbindService throws IllegalArgumentException if the connection is not bound, as
            // after onPause. The catch records that exception instead of letting it crash.
            velveRiaService?.stopSelf()
            unbindService(mServiceConnection)
        } catch (e: java.lang.Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // RESULT_OK from the detail screen closes this list as well.
        if (requestCode == REQUEST_DEVICE_INFO && resultCode == RESULT_OK) {
            finish()
        }

    }

    override fun onPause() {
        super.onPause()
        try {
            unbindService(mServiceConnection)
        } catch (e: java.lang.Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

    }

    override fun onResume() {
        super.onResume()
        // The "START" action is sent to ScheduleService on every resume.
        startService(Intent(this, ScheduleService::class.java).setAction("START"))
        initServiceConnection()
        val serviceClass =
            if (mType == Device.Type.BG) BGService::class.java else BPService::class.java
        // With flags 0, BIND_AUTO_CREATE is not set, so the connection is made only if the service
        // is already running.
        bindService(
            Intent(
                this,
                serviceClass
            ), mServiceConnection, 0
        )

    }

}
