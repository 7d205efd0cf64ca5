/*
 * Builds and shows the app's alert dialogs as DialogFragments: naming and pairing devices, gateway
 * Wi-Fi pairing and its result, stored IP and port entry, password entry and change, device info,
 * exit and connection errors. Each dialog has a static launcher that creates the fragment through
 * newInstance, puts any input into its argument Bundle, and shows it under a fixed tag on the
 * activity's fragment manager. Several launchers also set the static UDP or wifiAdmin fields,
 * which the fragment's button handlers read later, so a fragment must be opened through its
 * launcher. Button handlers store results with SharedPref, send commands through Udp, or open a
 * follow-up dialog or activity.
 */
package com.qualalor.smartplug;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualalor.smartplug.NetUtils.WifiAdminSimple;

/**
 * 各種ダイアログ
 * 
 */
public class SmpDialog {

	/**
	 * The device-naming fragment most recently shown by devNamingAlertDialog.
	 * NewDevNameAlertDialogFragment.onDismiss dismisses it before opening a replacement.
	 */
	public static DialogFragment namingAlertDialog;
	/**
	 * The device-pairing fragment most recently shown by devPairingAlertDialog.
	 */
	public static DialogFragment pairingAlertDialog;
	/**
	 * Mirrors the "save password" checkbox. It is loaded from SharedPref when the password dialog
	 * is built and updated by the checkbox listener, and the positive button reads it to decide
	 * whether to store the entered password.
	 */
	private static boolean savedFlag;
	/**
	 * Udp sender shared by the command-sending dialogs. passwordAlertDialog,
	 * newPasswordAlertDialog, gwPairingOkAlertDialog, devPairIdAlertDialog and
	 * newDevConfirmAlertDialog each replace it with one bound to the calling activity. The button
	 * handlers use whatever instance is current when they are clicked.
	 */
	private static Udp UDP;
	/**
	 * Wi-Fi helper created by gwPairingAlertDialog before its fragment is shown.
	 * GwPairingAlertDialogFragment reads it both while building the dialog and when Start is
	 * pressed.
	 */
	private static WifiAdminSimple wifiAdmin;
	/**
	 * Value of the "TYPE" argument for IpSettingAlertDialogFragment. It selects the internal title
	 * and the internal IP key.
	 */
	public static final int INTERNAL_IP_PAIRING = 1;
	/**
	 * Value of the "TYPE" argument that selects the external title, the clickable http link and
	 * the external IP key.
	 */
	public static final int EXTERNAL_IP_PAIRING = 2;
	public static int pairingType;
	/**
	 * Keeps errorAlertDialog from stacking a second error dialog. It is set when one is shown and
	 * cleared by either of that dialog's buttons.
	 */
	public static boolean onErrorDialog = false;
	
	// -----------------------------------
	// Dev Naming Alert Message
	// -----------------------------------
	public static void devNamingAlertDialog(Activity activity) {
		// The fragment is kept in namingAlertDialog so that the rename dialog can close this one
		// and open a fresh copy after a name changes.
		DialogFragment newFragment = DevNamingAlertDialogFragment.newInstance();
		namingAlertDialog = newFragment;
		newFragment.show(activity.getFragmentManager(), "DevNamingAlertDialog");
	}
	public static class DevNamingAlertDialogFragment extends DialogFragment {
		
		/**
		 * Empty arguments Bundle; this dialog takes no input.
		 */
		public static DevNamingAlertDialogFragment newInstance() {
			DevNamingAlertDialogFragment frag = new DevNamingAlertDialogFragment();
			Bundle args = new Bundle();
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// The layout is inflated with a null parent because AlertDialog.Builder.setView
			// attaches it.
			View devNamingView = getActivity().getLayoutInflater()
					.inflate(R.layout.dev_naming_dialog, null);

			// Populates the inflated naming layout before it is handed to the builder.
			Do.initDevNaming(getActivity(), devNamingView);
			// ダイアログを生成
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			// The confirm button has an empty handler, so pressing it only closes the dialog.
			ab.setTitle(R.string.set_dev_name)
			.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int whichButton) {									
					}
			});
			ab.setView(devNamingView);
			return ab.create();
		}
	}
	
	// -------------------------------------
	// New Device Naming Alert Message
	// -------------------------------------
	public static void newDevNameAlertDialog(Activity activity, int no) {
		// The device index `no` travels in the argument Bundle under "DEV_NO", so the index
		// survives if the fragment is re-created.
		DialogFragment newFragment = NewDevNameAlertDialogFragment.newInstance(no);
		newFragment.show(activity.getFragmentManager(), "NewDevAlertDialog");
	}
	public static class NewDevNameAlertDialogFragment extends DialogFragment {
		
		public static NewDevNameAlertDialogFragment newInstance(int no) {
			NewDevNameAlertDialogFragment frag = new NewDevNameAlertDialogFragment();
			Bundle args = new Bundle();
			args.putInt("DEV_NO", no);
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public void onDismiss(DialogInterface dialog){
			super.onDismiss(dialog);
			// Closes the naming dialog left open underneath, if one was recorded. The next line
			// then opens a new one, which runs its layout setup again so the renamed device shows
			// up. This happens on every dismissal, including cancel and the Cancel button.
			if (namingAlertDialog != null) {
				namingAlertDialog.dismiss();
			}
			SmpDialog.devNamingAlertDialog(getActivity());
		}
		
		/**
		 * Overridden as a no-op, so cancelling by back or outside touch only leads to the
		 * dismissal refresh in onDismiss.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			return;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// `no` is a zero-based index into Udp.devInfos. The current name of that entry is
			// shown above the edit box.
			int no = this.getArguments().getInt("DEV_NO");
			View v = getActivity().getLayoutInflater()
					.inflate(R.layout.dev_naming_input_dialog, null);
			final TextView devName = v.findViewById(R.id.dev_name);
			final EditText nameEdit = v.findViewById(R.id.name_edit);
			
			devName.setText(Udp.devInfos.get(no).getDevName());

			// Layoutをダイアログにして表示
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setTitle(R.string.set_dev_name)
					.setCancelable(true)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									return;
								}
							})
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Blank input is ignored: the name is neither changed in
									// memory nor saved. A non-empty name updates the label, the
									// in-memory device entry and the stored preference.
									String newName = nameEdit.getText().toString();
									if (newName != null && !"".equals(newName)) {
										devName.setText(newName);
										Udp.devInfos.get(no).setDevName(newName);
										// Preference keys are numbered from 1, so index `no` is
										// shifted by one. For example, index 0 saves under
										// KEY_SWITCH_1 and index 7 under KEY_SWITCH_8.
										String key = getNameKey(no + 1);
										SharedPref.SetString(
												NewDevNameAlertDialogFragment.this.getActivity(), key, newName);
									}
								}
							});
			ab.setView(v);
			return ab.create();
		}
	}
	
	/**
	 * Maps a one-based switch number 1–8 to its SharedPref name key. Any other number matches no
	 * case and returns the empty string.
	 */
	private static String getNameKey(int no) {
		String k = "";
		switch (no) {
		case 1: k = SharedPref.KEY_SWITCH_1; break;
		case 2: k = SharedPref.KEY_SWITCH_2; break;
		case 3: k = SharedPref.KEY_SWITCH_3; break;
		case 4: k = SharedPref.KEY_SWITCH_4; break;
		case 5: k = SharedPref.KEY_SWITCH_5; break;
		case 6: k = SharedPref.KEY_SWITCH_6; break;
		case 7: k = SharedPref.KEY_SWITCH_7; break;
		case 8: k = SharedPref.KEY_SWITCH_8; break;
		}
		return k;
	}
	// -----------------------------------
	// GW Pairing Alert Message
	// -----------------------------------
	public static void gwPairingAlertDialog(Activity activity) {
		// wifiAdmin must be set here, before show(), because the fragment's onCreateDialog reads
		// it straight away.
		wifiAdmin = new WifiAdminSimple(activity);	
		DialogFragment newFragment = GwPairingAlertDialogFragment.newInstance();
		newFragment.show(activity.getFragmentManager(), "GwPairingAlertDialog");
	}
	public static class GwPairingAlertDialogFragment extends DialogFragment {
		
		public static GwPairingAlertDialogFragment newInstance() {
			GwPairingAlertDialogFragment frag = new GwPairingAlertDialogFragment();
			Bundle args = new Bundle();
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Inflate the layout for this fragment
			String apSsid = Udp.GTW_SSID;
			// The SSID field defaults to Udp.GTW_SSID and is replaced by the SSID of the phone's
			// current Wi-Fi connection when there is one.
			if (wifiAdmin.isWifiConnected()) {
				apSsid = wifiAdmin.getWifiConnectedSsid();
			}
			View view = getActivity().getLayoutInflater()
					.inflate(R.layout.pairing_dialog, null);

			final TextView ssid = view.findViewById(R.id.ssid_val);
			final EditText passEdit = view
					.findViewById(R.id.pass_edit);
			final ProgressBar searchProgressBar = view
					.findViewById(R.id.search_progressbar);
			ssid.setText(apSsid);

			// ダイアログの設定
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setTitle(R.string.set_gw_pairing)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									return;
								}
							})
					.setPositiveButton(R.string.start,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Wi-Fi is checked again at click time because the connection
									// may have dropped while the dialog was open. Without Wi-Fi,
									// only a toast is shown and pairing does not start.
									if (!wifiAdmin.isWifiConnected()) {
										Do.ShowToast(
												GwPairingAlertDialogFragment.this.getActivity(),
												"For pairing, your phone is connected to Wifi network.Please check your wifi connection.");
									} else {
										// Shows the progress bar, then passes the SSID as
										// displayed and the typed password to a new Pairing helper
										// bound to the hosting activity.
										searchProgressBar.setVisibility(View.VISIBLE);
										Pairing apiHelper = new Pairing(GwPairingAlertDialogFragment.this.getActivity());
										apiHelper.startGwPairing(ssid.getText().toString(), passEdit
												.getText().toString());
									}
								}
							});
			ab.setView(view);
			return ab.create();
		}
	}
	// -----------------------------------
	// IP Setting Alert Message
	// -----------------------------------
	public static void ipSettingAlertDialog(Activity activity, int type) {
		DialogFragment newFragment = IpSettingAlertDialogFragment.newInstance(type);
		newFragment.show(activity.getFragmentManager(), "IpSettingAlertDialog");
	}
	public static class IpSettingAlertDialogFragment extends DialogFragment {

		/**
		 * Link target for the external type. It is kept as a field so the click listener can read
		 * it after onCreateDialog returns.
		 */
		private String url;
		
		public static IpSettingAlertDialogFragment newInstance(int type) {
			IpSettingAlertDialogFragment frag = new IpSettingAlertDialogFragment();
			Bundle args = new Bundle();
			args.putInt("TYPE", type);
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// "TYPE" is INTERNAL_IP_PAIRING or EXTERNAL_IP_PAIRING. Any value other than
			// INTERNAL_IP_PAIRING gets the external title.
			int type = this.getArguments().getInt("TYPE");
			// Inflate the layout for this fragment
			View view = getActivity().getLayoutInflater().inflate(
					R.layout.setting_ip_dialog, null);
			final EditText ipEdit = view.findViewById(R.id.ip_edit);
			final EditText portEdit = view
					.findViewById(R.id.port_edit);
			final TextView textHttp = view.findViewById(R.id.ip_http_txt);
			final TextView addrHttp = view.findViewById(R.id.ip_http);
			
			int title = (type == INTERNAL_IP_PAIRING) ? R.string.internal_ip_setting
					: R.string.external_ip_setting;
			String ip = Do.readPairingIp(getActivity(), type);
			String port = Do.readPairingPort(getActivity(), type);
			ipEdit.setText(ip);
			portEdit.setText(port);
			// Places the cursor after the prefilled IP so typing appends to it.
			ipEdit.setSelection(ipEdit.getText().length());
			
			if (type == EXTERNAL_IP_PAIRING) {
				url = "http://" + ip;
				textHttp.setVisibility(View.VISIBLE);
				addrHttp.setVisibility(View.VISIBLE);
				addrHttp.setText(Html.fromHtml("<u>" + url + "</u>"));
				addrHttp.setOnClickListener(new View.OnClickListener() {
					@Override
					public synchronized void onClick(View view) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
				});
			}
			
			// ダイアログの設定
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setTitle(title)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									return;
								}
							})
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Input is trimmed before validation. If checkIpPort rejects
									// the pair, only a toast is shown and nothing is stored.
									String ip = ipEdit.getText().toString().trim();
									String port = portEdit.getText().toString().trim();
									if (!Do.checkIpPort(ip, port)) {
										Do.ShowToast(IpSettingAlertDialogFragment.this.getActivity(), R.string.error_invalid_addr);
									} else {
										// The IP goes to the key that matches the type. A type
										// outside the two constants stores no IP.
										switch (type) {
										case INTERNAL_IP_PAIRING:
											SharedPref.SetString(IpSettingAlertDialogFragment.this
													.getActivity(), SharedPref.KEY_INTERNAL_IP, ip);
											break;
										case EXTERNAL_IP_PAIRING:
											SharedPref.SetString(IpSettingAlertDialogFragment.this.getActivity(),
													SharedPref.KEY_EXTERNAL_IP, ip);
											break;
										}
										// The port is written under both KEY_INTERNAL_PORT and
										// KEY_EXTERNAL_PORT, whichever type is being edited.
										SharedPref.SetString(IpSettingAlertDialogFragment.this.getActivity(),
												SharedPref.KEY_INTERNAL_PORT, port);
										SharedPref.SetString(IpSettingAlertDialogFragment.this.getActivity(),
												SharedPref.KEY_EXTERNAL_PORT, port);
									}
								}
							});
			ab.setView(view);
			return ab.create();
		}
	}

	// -----------------------------------
	// Gw Pairing Ok Alert Message
	// -----------------------------------
	public static void gwPairingOkAlertDialog(Activity activity) {
		// Replaces the shared UDP sender with one bound to this activity before the success dialog
		// is shown.
		UDP = new Udp(activity);
		DialogFragment newFragment = GwPairingOkAlertDialogFragment.newInstance();
		newFragment.show(activity.getFragmentManager(), "GwPairingOkAlertDialog");
	}
	public static class GwPairingOkAlertDialogFragment extends DialogFragment {
		
		public static GwPairingOkAlertDialogFragment newInstance() {
			GwPairingOkAlertDialogFragment frag = new GwPairingOkAlertDialogFragment();
			Bundle args = new Bundle();
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Inflate the layout for this fragment
			View view = getActivity().getLayoutInflater()
					.inflate(R.layout.pairing_ok_dialog, null);
			final TextView ip = view.findViewById(R.id.ip_addr_val);
			// Shows the stored internal IP.
			ip.setText(SharedPref.GetString(getActivity(), SharedPref.KEY_INTERNAL_IP));
			
			// ダイアログの設定
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setTitle(R.string.pairing_ok).setPositiveButton(
					R.string.exit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Exit sends the task to the background first and then finishes the
							// hosting activity.
							GwPairingOkAlertDialogFragment.this.getActivity().moveTaskToBack(true);
							GwPairingOkAlertDialogFragment.this.getActivity().finish();
						}
					});
			ab.setView(view);
			return ab.create();
		}
	}
	
	// -----------------------------------
	// Gw Pairing Fail Alert Message
	// -----------------------------------
	public static void gwPairingFailAlertDialog(Activity activity) {
		DialogFragment newFragment = GwPairingFailAlertDialogFragment.newInstance();
		newFragment.show(activity.getFragmentManager(), "GwPairingFailAlertDialog");
	}
	
	public static class GwPairingFailAlertDialogFragment extends DialogFragment {
		
		public static GwPairingFailAlertDialogFragment newInstance() {
			GwPairingFailAlertDialogFragment frag = new GwPairingFailAlertDialogFragment();
			Bundle args = new Bundle();
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			View view = getActivity().getLayoutInflater()
					.inflate(R.layout.pairing_fail_dialog, null);

			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setTitle(R.string.pairing_fail)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									return;
								}
							})
					.setPositiveButton(R.string.start,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Start reopens the gateway pairing dialog through its
									// launcher, which also rebuilds wifiAdmin for that activity.
									gwPairingAlertDialog(GwPairingFailAlertDialogFragment.this.getActivity());
								}
							});
			ab.setView(view);
			return ab.create();
		}
	}
	
	// -----------------------------------
	// Password Alert Message
	// -----------------------------------
	public static void passwordAlertDialog(Activity activity) {
		DialogFragment newFragment = PasswordAlertDialogFragment.newInstance();
		UDP = new Udp(activity);
		try {
			// show() commits a fragment transaction, which throws IllegalStateException once the
			// activity has saved its state. The fallback adds the fragment with
			// commitAllowingStateLoss, so the prompt still appears, though it can be lost if the
			// state is restored.
			newFragment.show(activity.getFragmentManager(), "PassAlertDialog");
		} catch (Exception e) {
			activity.getFragmentManager().beginTransaction().add(newFragment, "PassAlertDialog").commitAllowingStateLoss();
		}
	}
	public static class PasswordAlertDialogFragment extends DialogFragment {
		
		public static PasswordAlertDialogFragment newInstance() {
			PasswordAlertDialogFragment frag = new PasswordAlertDialogFragment();
			Bundle args = new Bundle();
			frag.setArguments(args);
			return frag;
		}
		
		/**
		 * Backing out of the password prompt finishes the activity, so the user cannot get past it
		 * without the password.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			getActivity().finish();
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final Activity mActivity = getActivity();
			View passwordView = mActivity.getLayoutInflater()
					.inflate(R.layout.password_dialog, null);

			final EditText passEdit = passwordView
					.findViewById(R.id.pass_edit);
			final CheckBox chSave = passwordView
					.findViewById(R.id.cb_save);

			String savedPass = SharedPref.GetString(mActivity,
					SharedPref.KEY_PASSWORD);
			// The checkbox starts from the stored "saved" flag. The stored password is prefilled
			// only when that flag is set, the value is non-null and it still passes checkPassword.
			// In every other case the field starts empty.
			savedFlag = SharedPref.GetBool(mActivity,
					SharedPref.KEY_PASSWORD_SAVED);

			chSave.setChecked(savedFlag);
			if (savedFlag && (savedPass != null)
					&& Do.checkPassword(mActivity, savedPass)) {
				passEdit.setText(savedPass);
				passEdit.setSelection(passEdit.getText().length());
			} else {
				passEdit.setText("");
			}

			// Toggling the checkbox is saved at once, even if the dialog is then cancelled.
			chSave.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					savedFlag = isChecked;
					SharedPref.SetBool(mActivity,
							SharedPref.KEY_PASSWORD_SAVED, savedFlag);
				}
			});

			AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);
			ab.setTitle(R.string.input_password)
					.setCancelable(true)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The Cancel button finishes the activity, just as cancelling
									// does.
									PasswordAlertDialogFragment.this.getActivity().finish();
								}
							})
					.setPositiveButton(R.string.start,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String inpass = passEdit
											.getText().toString();
									Do.mExitSkip = true;
									
									// The typed password is stored only when saving is enabled and
									// it passes the check, so a wrong entry never overwrites the
									// saved one.
									if (savedFlag && (inpass != null) && Do.checkPassword(mActivity, inpass)) {
										SharedPref.SetString(mActivity,
												SharedPref.KEY_PASSWORD,
												inpass);
									}

									// A wrong password shows a toast and opens a new prompt,
									// because the AlertDialog closes after any button click. A
									// correct one starts the main activity and finishes this one.
									if (!Do.checkPassword(mActivity, inpass)) {
										Do.ShowToast(
												mActivity,
												R.string.wrong_password);
										passwordAlertDialog(mActivity);
									} else {
										Do.startMainActivity(mActivity);
										mActivity.finish();
									}
								}
							});

			ab.setView(passwordView);
			return ab.create();
		}
	}
	// -----------------------------------
	// New Password Alert Message
	// -----------------------------------
	public static void newPasswordAlertDialog(Activity activity) {
		// Sets the shared UDP sender that the confirm handler uses to send the new password.
		UDP = new Udp(activity);
		DialogFragment newFragment = NewPasswordAlertDialogFragment.newInstance();
		newFragment.show(activity.getFragmentManager(), "PassAlertDialog");
	}
	public static class NewPasswordAlertDialogFragment extends DialogFragment {
		
		public static NewPasswordAlertDialogFragment newInstance() {
			NewPasswordAlertDialogFragment frag = new NewPasswordAlertDialogFragment();
			Bundle args = new Bundle();
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View passwordView = getActivity().getLayoutInflater()
					.inflate(R.layout.new_password_dialog, null);

			final EditText oldPassEdit = passwordView
					.findViewById(R.id.old_pass_edit);
			final EditText newPassEdit = passwordView
					.findViewById(R.id.new_pass_edit);
			final EditText confirmPassEdit = passwordView
					.findViewById(R.id.confirm_pass_edit);

			// Layoutをダイアログにして表示
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setTitle("Change Password")
					.setMessage(R.string.pass_info)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									return;
								}
							})
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Rejects the change, with a toast and no send, when no
									// password is stored, the old-password field is empty, or it
									// differs from the stored value. Each of these returns before
									// the new fields are read.
									String savedPass = SharedPref.GetString(getActivity(),
											SharedPref.KEY_PASSWORD);
									String oldPass = oldPassEdit.getText().toString();
									if ((savedPass == null) || "".equals(oldPass) || !savedPass.equals(oldPass)) {
										Do.ShowToast(NewPasswordAlertDialogFragment.this.getActivity(),
												R.string.wrong_password);
										return;
									}
									String newPass = newPassEdit.getText().toString();
									String confirmPass = confirmPassEdit.getText().toString();
									// The new and confirm fields must pass checkNewPassword. Only
									// then is Udp.password updated and SET_GTW_PWD with the new
									// password appended sent through UDP. The stored KEY_PASSWORD
									// is not changed here.
									if (!Do.checkNewPassword(newPass, confirmPass)) {
										Do.ShowToast(NewPasswordAlertDialogFragment.this.getActivity(),
												R.string.wrong_new_password);
									} else {
										Udp.password = newPass;
										UDP.Send(NewPasswordAlertDialogFragment.this.getActivity(), Udp.SET_GTW_PWD + newPass);
									}
								}
							});
			ab.setView(passwordView);
			return ab.create();
		}
	}
	// ----------------------------------
	// DEV Pairing Alert Message
	// ----------------------------------
	public static void devPairingAlertDialog(Activity activity) {
		DialogFragment newFragment = DevPairingAlertDialogFragment.newInstance();
		// Kept in the public static field pairingAlertDialog so the open pairing dialog can be
		// reached after show().
		pairingAlertDialog = newFragment;
		newFragment.show(activity.getFragmentManager(), "DevPairingAlertDialog");
	}
	public static class DevPairingAlertDialogFragment extends DialogFragment {
		
		public static DevPairingAlertDialogFragment newInstance() {
			DevPairingAlertDialogFragment frag = new DevPairingAlertDialogFragment();
			Bundle args = new Bundle();
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View v = getActivity().getLayoutInflater()
					.inflate(R.layout.dev_pairing_dialog, null);
			
			Do.initDevPairing(getActivity(), v);
			
			// The eighth switch label is overwritten with "RMC" after the pairing layout is set
			// up. This matches index 7 being titled as the remote in the pairing-ID dialog.
			TextView remoconText = v.findViewById(R.id.switch_txt8);
			remoconText.setText("RMC");
	
			// ダイアログを生成
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			// Cancel has an empty handler and only closes the dialog.
			ab.setTitle(R.string.set_dev_pairing)
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
					}
			});
			ab.setView(v);
			
			return ab.create();
		}
	}
	
	// ----------------------------------
	// Exit Alert Message
	// ----------------------------------
	public static void exitAlertDialog(Activity activity, String msg) {
		DialogFragment newFragment = ExitAlertDialogFragment.newInstance(msg);
		newFragment.show(activity.getFragmentManager(), "exitAlertDialog");
	}
	public static class ExitAlertDialogFragment extends DialogFragment {
		
		public static ExitAlertDialogFragment newInstance(String msg) {
			ExitAlertDialogFragment frag = new ExitAlertDialogFragment();
			Bundle args = new Bundle();
			args.putString("MSG", msg);
			frag.setArguments(args);
			return frag;
		}		
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String msg = this.getArguments().getString("MSG");
			View exitView = getActivity().getLayoutInflater()
					.inflate(R.layout.exit_dialog, null);
			final TextView exitMsg = exitView.findViewById(R.id.exit_msg);	
			// A null or empty message falls back to the default exit_msg string.
			if ((msg == null) || msg.equals("")) {
				exitMsg.setText(R.string.exit_msg);
			} else {
				exitMsg.setText(msg);
			}
			
			// Layoutをダイアログにして表示
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setTitle(R.string.exit).setPositiveButton(
					R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
				    		// Confirm hands the hosting activity to Do.Exit; Cancel only closes
				    		// the dialog.
				    		Do.Exit(ExitAlertDialogFragment.this.getActivity());
						}
					}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									return;
								}
							});
			ab.setView(exitView);
			return ab.create();
		}
	}
	
	// ----------------------------------
	// Device Info
	// ----------------------------------
	public static void devInfoAlertDialog(Activity activity) {
		DialogFragment newFragment = DevInfoAlertDialogFragment.newInstance();
		newFragment.show(activity.getFragmentManager(), "DevInfoAlertDialog");
	}
	public static class DevInfoAlertDialogFragment extends DialogFragment {
		
		public static DevInfoAlertDialogFragment newInstance() {
			DevInfoAlertDialogFragment frag = new DevInfoAlertDialogFragment();
			Bundle args = new Bundle();
			frag.setArguments(args);
			return frag;
		}		
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View v = getActivity().getLayoutInflater()
					.inflate(R.layout.dev_info_dialog, null);
			TextView internalIp = v.findViewById(R.id.internal_ip_val);
			TextView internalPort = v.findViewById(R.id.internal_port_val);
			TextView externalIp = v.findViewById(R.id.external_ip_val);
			TextView externalPort = v.findViewById(R.id.external_port_val);
			
			// ViewDevInfo fills the layout first. The four address fields are then set from the
			// stored internal and external IP and port.
			Do.ViewDevInfo(getActivity(), v);

			internalIp.setText(SharedPref.GetString(getActivity(), SharedPref.KEY_INTERNAL_IP));
			internalPort.setText(SharedPref.GetString(getActivity(), SharedPref.KEY_INTERNAL_PORT));
			externalIp.setText(SharedPref.GetString(getActivity(), SharedPref.KEY_EXTERNAL_IP));
			externalPort.setText(SharedPref.GetString(getActivity(), SharedPref.KEY_EXTERNAL_PORT));
			
			final AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			// The only button is labelled cancel and does nothing beyond closing the dialog.
			ab.setTitle(R.string.set_dev_info).setPositiveButton(
					R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			ab.setView(v);
			
			return ab.create();
		}
	}
	
	// ----------------------------------
	// Dev Pairing Id Alert Message
	// ----------------------------------
	public static void devPairIdAlertDialog(Activity activity, int no) {
		UDP = new Udp(activity);
		DialogFragment newFragment = DevPairIdAlertDialogFragment.newInstance(no);
		newFragment.show(activity.getFragmentManager(), "DevPairIdAlertDialog");
	}
	public static class DevPairIdAlertDialogFragment extends DialogFragment {
		
		public static DevPairIdAlertDialogFragment newInstance(int no) {
			DevPairIdAlertDialogFragment frag = new DevPairIdAlertDialogFragment();
			Bundle args = new Bundle();
			args.putInt("DEV_NO", no);
			frag.setArguments(args);
			return frag;
		}		
		
		/**
		 * Overridden as a no-op, so cancelling just closes the dialog without sending anything.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			return;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// `no` is the zero-based device index, used directly in the title and in the command.
			// For example, no = 3 gives the title "No.3 Device Pairing" and sends SET_DEV_PAIR
			// followed by "3".
			int no = this.getArguments().getInt("DEV_NO");
			
			View v = getActivity().getLayoutInflater()
					.inflate(R.layout.dev_pairing_id_msg_dialog, null);
			TextView pairingMsg = v.findViewById(R.id.dev_pairing_msg);
			
			// When the device at this index is already active, the message switches to
			// set_dev_pairing_msg2.
			if (Udp.devInfos.get(no).getDevActive()) {
				pairingMsg.setText(R.string.set_dev_pairing_msg2);
			}
			
			String tmsg;
			// Index 7, the eighth slot, gets the remote-control title instead of a numbered one.
			if (no == 7) {
				tmsg = "REMOCON Pairing";
			} else {
				tmsg = "No." + no + " Device Pairing";
			}

			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setTitle(tmsg)
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							return;
						}
					})
			.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Sends through the UDP instance set by devPairIdAlertDialog, so this
							// dialog must be opened through that launcher.
							UDP.Send(DevPairIdAlertDialogFragment.this.getActivity(), Udp.SET_DEV_PAIR + no);
						}
					});
			ab.setView(v);

			return ab.create();
		}
	}
	
	// ----------------------------------
	// New Dev Pairing Confirm Alert Message
	// ----------------------------------
	public static void newDevConfirmAlertDialog(Activity activity) {
		// Sets the shared UDP sender used by the confirm button. The fragment is shown under the
		// same tag as devPairingAlertDialog uses.
		UDP = new Udp(activity);
		DialogFragment newFragment = NewDevConfirmAlertDialogFragment.newInstance();
		newFragment.show(activity.getFragmentManager(), "DevPairingAlertDialog");
	}
	public static class NewDevConfirmAlertDialogFragment extends DialogFragment {
		
		public static NewDevConfirmAlertDialogFragment newInstance() {
			NewDevConfirmAlertDialogFragment frag = new NewDevConfirmAlertDialogFragment();
			Bundle args = new Bundle();
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View confirmView = getActivity().getLayoutInflater()
					.inflate(R.layout.dev_pairing_new_confirm_dialog, null);
	
			// Layoutをダイアログにして表示
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setTitle(R.string.new_dev_id)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									// Confirm sends the bare SET_GTW_NEWID command with no
									// argument; Cancel sends nothing.
									UDP.Send(NewDevConfirmAlertDialogFragment.this.getActivity(), Udp.SET_GTW_NEWID);
								}
							}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
							});
			ab.setView(confirmView);
			return ab.create();
		}
	}
	
	// ----------------------------------
	// Error Alert Message
	// ----------------------------------
	public static void errorAlertDialog(Activity activity, String msg) {
		// While an error dialog is up, further calls are dropped, so a burst of failures opens
		// only one dialog. The flag is set before show() and cleared by either button.
		if (!onErrorDialog) {
			Do.mExitSkip = true;
			onErrorDialog = true;
			DialogFragment newFragment = ErrorAlertDialogFragment.newInstance(msg);
			newFragment.show(activity.getFragmentManager(), "ErrorAlertDialog");
		}
	}
	public static class ErrorAlertDialogFragment extends DialogFragment {
		
		public static ErrorAlertDialogFragment newInstance(String msg) {
			ErrorAlertDialogFragment frag = new ErrorAlertDialogFragment();
			Bundle args = new Bundle();
			args.putString("MSG", msg);
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The message is shown as given. The title is always connection_fail.
			String msg = this.getArguments().getString("MSG");
			View errorView = getActivity().getLayoutInflater()
					.inflate(R.layout.error_dialog, null);
			final TextView errorMsg = errorView.findViewById(R.id.error_msg);		
			errorMsg.setText(msg);
			
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setTitle(R.string.connection_fail)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									// Confirm clears the guard, starts the pairing activity and
									// finishes the current one.
									onErrorDialog = false;
									Do.startPairingActivity(ErrorAlertDialogFragment.this.getActivity());
									ErrorAlertDialogFragment.this.getActivity().finish();
								}
							}).setNegativeButton(R.string.exit,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Exit clears the guard, finishes the hosting activity and
									// moves its task to the background.
									onErrorDialog = false;
									ErrorAlertDialogFragment.this.getActivity().finish();
									ErrorAlertDialogFragment.this.getActivity().moveTaskToBack(true);

								}
							});
			ab.setView(errorView);
			return ab.create();
		}
	}
	
}
