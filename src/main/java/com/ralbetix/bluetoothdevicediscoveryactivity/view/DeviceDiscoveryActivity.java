/*
 * Screen that lists Bluetooth scanners, split into the ones passed in by the caller and others
 * found by discovery, and returns the one the user pairs with. onCreate reads the title and the
 * known scanners from the launching Intent, builds the list and creates the presenter. It then
 * hands the presenter a BluetoothService and attaches itself as the presenter's view, which either
 * starts discovery or asks for Bluetooth to be turned on. Answers to the permission and
 * enable-Bluetooth requests come back through the result callbacks and restart discovery through
 * the presenter. A successful pairing finishes the screen with the chosen scanner in the result
 * Intent under RESULT_DEVICE.
 */
package com.ralbetix.bluetoothdevicediscoveryactivity.view;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;

import com.ralbetix.bluetoothdevicediscoveryactivity.R;
import com.ralbetix.bluetoothdevicediscoveryactivity.adapter.DeviceListAdapter;
import com.ralbetix.bluetoothdevicediscoveryactivity.adapter.ExternalScanner;
import com.ralbetix.bluetoothdevicediscoveryactivity.bluetooth.BluetoothService;
import com.ralbetix.bluetoothdevicediscoveryactivity.bluetooth.IBluetoothService;
import com.ralbetix.bluetoothdevicediscoveryactivity.bluetooth.IBluetoothServiceManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DeviceDiscoveryActivity extends AppCompatActivity implements DeviceDiscoveryPresenter.IView, IBluetoothServiceManager
{

    // Argument keys.
    private static final String TITLE_ARGUMENT = "title";
    /**
     * Holds the ExternalScanner array built by prepareIntent; handleArguments reads it back as
     * Parcelables.
     */
    private static final String SCANNERS_ARGUMENT = "devices";

    // Code for permissions request.
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 3213;

    // Scanners list RecyclerView.
    protected RecyclerView iScannersList;

    // Scanners list adapter
    private DeviceListAdapter iScannersListAdapter;

    // Bluetooth request Intent's code.
    private static final int REQUEST_ENABLE_BT = 2345;

    // Prepares an Intent for launching this Activity.
    public static Intent prepareIntent( @NonNull Context aContext, int aTitleResource, @NonNull Collection<ExternalScanner> aDevices)
    {
        Intent returnValue = new Intent(aContext, DeviceDiscoveryActivity.class);
        returnValue.putExtra(TITLE_ARGUMENT, aTitleResource);
        // Stored as a Parcelable array; handleArguments casts each element back to ExternalScanner
        // and collects them into a set.
        returnValue.putExtra(SCANNERS_ARGUMENT, aDevices.toArray(new ExternalScanner[aDevices.size()]));
        return returnValue;
    }

    // Return argument key.
    public static final String RESULT_DEVICE = "device";

    // Presenter object.
    private DeviceDiscoveryPresenter iDeviceDiscoveryPresenter;

    // Bluetooth service.
    private IBluetoothService iService;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_discovery);
        // Setup continues without waiting for the answer; onRequestPermissionsResult restarts
        // discovery once it is granted.
        requestBluetoothPermissions();
        iScannersList = findViewById(R.id.scanners_list);
        Collection<ExternalScanner> data = handleArguments(getIntent());
        // Starts empty; the presenter fills it through setData once devices arrive.
        iScannersListAdapter = new DeviceListAdapter(Collections.emptyList(), Collections.emptyList());
        setupView();
        // The presenter must exist before handleService, and it must have the service before
        // attachView, which calls checkBluetoothState on it.
        iDeviceDiscoveryPresenter = new DeviceDiscoveryPresenter(data);
        handleService(new BluetoothService(this));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Attaching last means every field the view callbacks touch is already set.
        iDeviceDiscoveryPresenter.attachView(this);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy()
    {
        // Detaching first cancels the scan and both subscriptions, so no stream calls back into a
        // view that is going away.
        iDeviceDiscoveryPresenter.detachView();
        iService = null;
        iDeviceDiscoveryPresenter = null;
        iScannersList = null;
        iScannersListAdapter = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer to the enable-Bluetooth request starts discovery; a refusal
        // leaves the list as it is.
        if (requestCode == REQUEST_ENABLE_BT)
        {
            if (resultCode == RESULT_OK)
            {
                iDeviceDiscoveryPresenter.onBluetoothReady();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Discovery started before the grant finds nothing, so it starts again once the
        // permissions are granted while Bluetooth is on.
        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION && checkBluetoothPermissions()
                && iService.checkBluetoothState())
        {
            iDeviceDiscoveryPresenter.onBluetoothReady();
        }
    }

    @Override
    public void setData(Collection<ExternalScanner> aUnknownList, Collection<ExternalScanner> aKnownList)
    {
        // The interface passes the unknown list first, but the adapter takes the known list first,
        // so the arguments are swapped here.
        iScannersListAdapter.updateData(aKnownList, aUnknownList);
    }

    @Override
    public void requestBluetooth()
    {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The answer arrives in onActivityResult under REQUEST_ENABLE_BT.
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @Override
    public void onBoundRequestSuccess(ExternalScanner aDevice)
    {
        // The caller receives the scanner the user tapped, not the BluetoothDevice, under
        // RESULT_DEVICE.
        Intent returnValue = new Intent();
        returnValue.putExtra(RESULT_DEVICE, aDevice);
        setResult(RESULT_OK, returnValue);
        finish();
    }

    @Override
    public boolean checkBluetoothPermissions()
    {
        boolean coarse = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean fine = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean bluetooth = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED);
        boolean bluetoothAdmin = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED);
        // Returns true only if all four permissions are granted; if one is missing, the presenter
        // asks again for the full set.
        return coarse && fine && bluetooth && bluetoothAdmin;
    }

    @Override
    public void requestPermissions()
    {
        // Asks for all four permissions under the same request code as
        // requestBluetoothPermissions, so onRequestPermissionsResult handles both requests the
        // same way.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.BLUETOOTH,
                        android.Manifest.permission.BLUETOOTH_ADMIN},
                MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
    }

    @Override
    public void showMessage(@NonNull String aMessage)
    {
        // Shown over the root content view; the presenter uses it for discovery and pairing error
        // messages.
        Snackbar.make(findViewById(android.R.id.content), aMessage, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public IBluetoothService getService()
    {
        // Null before handleService runs and after onDestroy.
        return iService;
    }

    // Set layout up.
    private void setupView()
    {
        // Preparing RecyclerView.
        iScannersList.setAdapter(iScannersListAdapter); // Setting adapter on RecyclerView.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL); // Creating vertical Divider.
        iScannersList.addItemDecoration(dividerItemDecoration); // Adding Divider.
    }

    // Handle Activity's arguments.
    private Collection<ExternalScanner> handleArguments(Intent aIntent)
    {
        // Reading sent argument.
        Bundle arguments = aIntent.getExtras();
        // A set, so repeated scanners collapse according to ExternalScanner's equals. With no
        // extras the result is empty, and every found device goes to the unknown list.
        Set<ExternalScanner> returnValue = new HashSet<>();
        if (arguments != null)
        {
            if (arguments.containsKey(TITLE_ARGUMENT))
            {
                // The title is a string resource id, as put in by prepareIntent.
                setTitle(arguments.getInt(TITLE_ARGUMENT));
            }
            if (arguments.containsKey(SCANNERS_ARGUMENT))
            {
                Parcelable[] devices = arguments.getParcelableArray(SCANNERS_ARGUMENT);
                for (Parcelable aDevice : devices)
                {
                    returnValue.add((ExternalScanner) aDevice);
                }
            }
        }
        return returnValue;
    }

    // Requests location permissions
    private void requestBluetoothPermissions()
    {
        // Asks only for the two location permissions; the presenter's requestPermissions call also
        // asks for the Bluetooth ones.
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
    }

    private void handleService(IBluetoothService aService)
    {
        // The presenter gets the service before any row click can reach requestPairingToDevice.
        iService = aService;
        iDeviceDiscoveryPresenter.onServiceReady(getService());
        // A row click passes that row's scanner to the presenter, which pairs with the buffered
        // device that has the same address.
        iScannersListAdapter.setOnItemClickListener(iDeviceDiscoveryPresenter::requestPairingToDevice);
    }
}
