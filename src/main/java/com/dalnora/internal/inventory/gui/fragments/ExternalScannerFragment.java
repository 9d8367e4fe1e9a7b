/*
 * A fragment that shows the state of the external barcode scanner connection, lets the user
 * connect or disconnect, and passes scanned barcodes to iListener. It owns an
 * ExternalScannerController, created in onCreate and closed in onDestroy, and hands it the
 * connector last produced by the service locator's factory. The connector is read when the view is
 * created and checked again on each resume. Connector callbacks run through postIfNeeded and then
 * update the progress view, the buttons and the status texts. When the connector's service is
 * disabled, the fragment asks for it to be enabled, then refreshes the view or shows a toast with
 * the error.
 */
package com.dalnora.internal.inventory.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.dalnora.internal.inventory.R;
import com.dalnora.internal.inventory.gui.IServiceLocator;
import com.dalnora.internal.inventory.scanner.ng.ExternalScannerController;
import com.dalnora.internal.inventory.scanner.ng.IExternalScannerConnector;
import com.dalnora.internal.inventory.scanner.ng.IExternalScannerDataListener;
import com.dalnora.internal.inventory.scanner.ng.IExternalScannerStatusListener;
import com.dalnora.internal.inventory.scanner.ng.UnsupportedScannerConnector;
import com.dalnora.internal.inventory.scanner.ng.settings.IExternalScannerServiceSettings;
import com.dalnora.internal.inventory.utils.StringUtils;

public final class ExternalScannerFragment
	extends BaseScannerFragment
	implements IExternalScannerDataListener,
			   IExternalScannerStatusListener
{

	public static ExternalScannerFragment newInstance()
	{
		return new ExternalScannerFragment();
	}

	@Override
	public void onAttach( final Context context )
	{
		super.onAttach(context);
		Preconditions.checkArgument(context instanceof IServiceLocator,
				"%s must implement %s", context, IServiceLocator.class);
		iServiceLocator = (IServiceLocator) context;
	}

	@Override
	public void onCreate( @Nullable final Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		// Built without a listener or connector; both are attached in onViewCreated.
		iExternalScannerController = new ExternalScannerController(null, null);
	}

	@Nullable
	@Override
	public View onCreateView( final LayoutInflater inflater, @Nullable final ViewGroup container,
			 @Nullable final Bundle savedInstanceState )
	{
		return inflater.inflate(R.layout.fragment_external_scanner, container, false);
	}

	@Override
	public void onViewCreated( @NonNull final View view, @Nullable final Bundle savedInstanceState ) {
		super.onViewCreated(view, savedInstanceState);

        iUnbinder = ButterKnife.bind(this, view);
		// Set when the views are bound and cleared in onDestroyView, so controller callbacks only
		// reach this fragment while its views exist.
		iExternalScannerController.setScannerListener(ExternalScannerFragment.this::onBarcodeScanned);
		iExternalScannerController.setStatusListener(this);

		setupView();

		// The connector must be set before requestServiceIfNeeded, which reads iScannerConnector.
		final IExternalScannerConnector connector = iServiceLocator.getExternalScannerFactory().getLastConnector();
		resetScannerConnector(connector);
		requestServiceIfNeeded();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		final IExternalScannerConnector factoryConnector = iServiceLocator.getExternalScannerFactory().getLastConnector();
		// Reference comparison; a connector the factory created while this fragment was paused is
		// wired in here.
		if (factoryConnector != iScannerConnector)
			resetScannerConnector(factoryConnector);
	}

	@Override
	public void onDestroyView()
	{
		iExternalScannerController.setScannerListener(null);
		iExternalScannerController.setStatusListener(null);
        iUnbinder.unbind();
        super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		// The controller lives for the whole fragment, across view recreation, and is closed only
		// here.
		iExternalScannerController.close();
		iExternalScannerController = null;
		iScannerConnector = null;
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{
		iServiceLocator = null;
		super.onDetach();
	}

	private void setupView()
	{
		iConnectButton.setOnClickListener(view -> {
			// Progress shows at once; the connected, disconnected or failed callback hides it
			// again.
			showLoading(true);
			iScannerConnector.connect();
		});

		iDisconnectButton.setOnClickListener(view -> iScannerConnector.disconnect());
	}

	private void showLoading(boolean isLoading)
	{
		// Progress and content are shown one at a time.
		iProgressContainer.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		iContentContainer.setVisibility(isLoading ? View.GONE : View.VISIBLE);
	}

	private void resetScannerConnector( @NonNull final IExternalScannerConnector connector )
	{
		iScannerConnector = connector;
		iExternalScannerController.setScannerConnector(iScannerConnector);
		updateScannerStateView(iScannerConnector);
	}

	@Override
	public void onScannerConnected( @NonNull final IExternalScannerConnector connector )
	{
		postIfNeeded(() -> {
			updateScannerStateView(connector);
			showLoading(false);
		});
	}

	@Override
	public void onScannerDisconnected( @NonNull final IExternalScannerConnector connector )
	{
		postIfNeeded(() -> {
			updateScannerStateView(connector);
			showLoading(false);
		});
	}

	@Override
	public void onScannerFailed( @NonNull final IExternalScannerConnector connector,
								 @NonNull final Throwable ex )
	{
		postIfNeeded(() -> {
			showLoading(false);
			// On failure the status text shows the exception message, and the device name stays as
			// it was.
			updateConnectionButtons(connector);
			iConnectionStatusText.setText(ex.getLocalizedMessage());
		});
	}

	private void updateScannerStateView( @NonNull final IExternalScannerConnector connector )
	{
		// Only the Establishing status shows the progress view.
		final boolean isEstablishingConnection = connector.getStatus() ==
				IExternalScannerConnector.Status.Establishing;
		showLoading(isEstablishingConnection);

		final String scannerName = connector.getScannerName();

		updateConnectionButtons(connector);

		// With no scanner name, only the message is shown; the name and status texts keep their
		// old values.
		if (StringUtils.isNullOrEmpty(scannerName))
		{
			iMessageText.setText(getString(R.string.external_scanner_connection_unsupported_scanner_name));
			iMessageText.setVisibility(View.VISIBLE);
		}
		else
		{
			iDeviceNameText.setText(scannerName);
			iConnectionStatusText.setText(getString(getStatusString(connector)));
			iMessageText.setVisibility(View.GONE);
		}
	}

	@StringRes
	private static int getStatusString( @NonNull final IExternalScannerConnector connector )
	{
		// An unsupported connector type wins over any status; otherwise Connected gives the
		// connected text, and Idle and Establishing both give the disconnected text.
		return connector instanceof UnsupportedScannerConnector
				? R.string.external_scanner_connection_state_unsupported
				: connector.getStatus() == IExternalScannerConnector.Status.Connected
						? R.string.external_scanner_connection_state_connected
						: R.string.external_scanner_connection_state_disconnected;
	}

	@Override
	public void onBarcodeScanned( @NonNull final String barcode )
	{
		postIfNeeded(() -> iListener.onScanned(barcode));
	}

	private void requestServiceIfNeeded()
	{
		final IExternalScannerServiceSettings settings =
				iScannerConnector.getServiceSettings();
		// Only a disabled service is requested; directExecutor runs the callback on the thread
		// that completes the future.
		if (!settings.isServiceEnabled())
		{
			Futures.addCallback(settings.requestServiceEnable(getChildFragmentManager()),
					iServiceRequestedCallback, MoreExecutors.directExecutor());
		}
	}

	private void updateConnectionButtons(IExternalScannerConnector connector) {
		// A connector that cannot connect hides both buttons, whatever its status.
		if ( !connector.canConnect() ) {
			iConnectButton.setEnabled(false);
			iConnectButton.setVisibility(View.GONE);
			iDisconnectButton.setEnabled(false);
			iDisconnectButton.setVisibility(View.GONE);
			return;
		}
		switch (connector.getStatus()) {
			case Idle:
				iConnectButton.setEnabled(true);
				iConnectButton.setVisibility(View.VISIBLE);
				iDisconnectButton.setEnabled(false);
				iDisconnectButton.setVisibility(View.GONE);
				break;
			case Connected:
				iConnectButton.setEnabled(false);
				iConnectButton.setVisibility(View.GONE);
				iDisconnectButton.setEnabled(true);
				iDisconnectButton.setVisibility(View.VISIBLE);
				break;
			case Establishing:
				iConnectButton.setEnabled(false);
				iConnectButton.setVisibility(View.GONE);
				iDisconnectButton.setEnabled(false);
				iDisconnectButton.setVisibility(View.GONE);
				break;
			// A status other than the three handled here throws.
			default:
				throw new IllegalArgumentException(String.format("Wrong connectivity status: %s", connector.getStatus()));
		}
	}

	private final FutureCallback<Boolean> iServiceRequestedCallback =
			new FutureCallback<Boolean>()
	{
		@Override
		public void onSuccess( @NonNull final Boolean result )
		{
			// Refreshes the view whatever the Boolean result is.
			updateScannerStateView(iScannerConnector);
		}

		@Override
		public void onFailure( final Throwable t )
		{
			// requireContext throws when the fragment is no longer attached.
			Toast.makeText(requireContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
		}
	};

	//region Views
	@BindView(R.id.status_text)
	protected TextView iConnectionStatusText;

	@BindView(R.id.name_text)
	protected TextView iDeviceNameText;

    @BindView(R.id.connect_button)
    protected Button iConnectButton;

    @BindView(R.id.disconnect_button)
    protected Button iDisconnectButton;

	@BindView(R.id.message_text)
	protected TextView iMessageText;

	@BindView(R.id.progress_container)
	protected View iProgressContainer;

	@BindView(R.id.content)
	protected View iContentContainer;
	//endregion

    private IExternalScannerConnector iScannerConnector;
    private ExternalScannerController iExternalScannerController;
    private IServiceLocator iServiceLocator;
    private Unbinder iUnbinder;
}
