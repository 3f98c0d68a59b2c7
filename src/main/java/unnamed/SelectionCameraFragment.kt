/*
 * Shows a list of peripherals next to a grid of the cameras of whichever peripheral is currently
 * chosen, and lets the user build a set of camera keys. The peripheral list comes from the cursor
 * passed to onLoadFinished. onGroupClick makes a peripheral current by setting selectedPeriphId,
 * building its camera rows with getChildrenCursor and giving them to CameraAdapter. Checkbox
 * clicks, container taps, drag ranges from SelectionTracker, the peripheral checkbox and
 * setStopped all add or remove "<peripheral id>_<camera id>" keys in the inherited selection set,
 * then notify the adapters and call updateSelectionCount. Peripheral data is read from
 * PtzGlobalState.peripherals throughout, and selectedPeriphId must be set before the camera grid
 * binds any row.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.TypedArray
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.loader.content.Loader
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import eu.dallevo.android.myvizeo.view.activities.SelectionCameraActivity.TypeSelection
import eu.dallevo.android.myvizeo.view.widget.PopupGererPeripherique
import java.io.File

/**
 * selection, selectionMode, selectedKeys, relecture, toolbar, the action buttons and resultCode
 * are inherited from SelectionFragment; this class only reads and updates them.
 */
class SelectionCameraFragment : SelectionFragment() {

	/**
	 * Drag-to-select touch listener for the camera grid, created in onViewCreated and registered
	 * on cameraRecyclerView there.
	 */
	private var selectionTracker: SelectionTracker? = null
	/**
	 * Peripheral whose cameras fill the grid. It is null until onGroupClick accepts an id, it is
	 * the prefix of every key built in this class, and it is saved as -1 when null.
	 */
	private var selectedPeriphId: Int? = null
	/**
	 * True only on a fresh creation (set at the end of onViewCreated); the first onLoadFinished
	 * uses it to choose between picking an initial peripheral and restoring the saved one.
	 */
	private var autoSelectFirst = true

	/**
	 * Both adapters are created lazily when their first cursor arrives, and are released and
	 * nulled in onDestroyView so a recreated view gets new ones.
	 */
	private var periphAdapter: PeriphAdapter? = null
	private var cameraAdapter: CameraAdapter? = null
	private lateinit var periphRecyclerView: RecyclerView
	private lateinit var cameraRecyclerView: RecyclerView

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// newInstance always writes these three arguments; without them this cast to a non-null
		// TypeSelection throws.
		selectionMode = arguments?.getSerializable("typeSelection") as TypeSelection
		selectedKeys = arguments?.getStringArrayList("selection")
		relecture = arguments?.getBoolean("isRelecture")
		// -1 is the "no peripheral" marker written by onSaveInstanceState, so only a real id is
		// restored.
		if (savedInstanceState != null) {
			val i = savedInstanceState.getInt(SAVED_ID_PERIPH_SELECTED)
			if (i != -1) {
				selectedPeriphId = i
			}
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_selection_camera, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		toolbar = view.findViewById<Toolbar>(R.id.fragment_selection_camera_toolbar)
		(activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
		// Closing from the toolbar finishes the whole activity without setting a result, then logs
		// the close event.
		toolbar!!.setNavigationOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				activity?.finish()
				AnalyticsEvents.logEvent(context, AnalyticsEvents.CAM_SELECT_FERMER)
			}
		})
		setHasOptionsMenu(true)

		periphRecyclerView = view.findViewById(R.id.fragment_selection_tablet_recyclerview_periph)
		cameraRecyclerView = view.findViewById(R.id.fragment_selection_tablet_recyclerview_camera)
		// Both decorations are sized from the span count of the grid's layout manager, which must
		// be a GridLayoutManager (the !! throws otherwise): 76 dp for SpacingDecoration and 16 dp
		// for GridSpacingDecoration.
		var mDecoration: RecyclerView.ItemDecoration = SpacingDecoration(AppUtils.dpToPx(requireContext(), 76), (cameraRecyclerView.layoutManager as GridLayoutManager?)!!.spanCount)
		cameraRecyclerView.addItemDecoration(mDecoration)
		mDecoration = GridSpacingDecoration(AppUtils.dpToPx(requireContext(), 16), (cameraRecyclerView.layoutManager as GridLayoutManager?)!!.spanCount)
		cameraRecyclerView.addItemDecoration(mDecoration)
		requireView().findViewById<LottieAnimationView?>(R.id.layout_pas_de_camera_image_vide).setOnTouchListener(LottieTouchListener())
		// The empty-state button starts DemoStockerUpdateTask; on success the counts and
		// empty-state view are refreshed through a Handler created on the thread running onData,
		// and on failure a short connection-error toast is shown.
		requireView().findViewById<MaterialButton?>(R.id.layout_pas_de_camera_button_vide).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				DemoStockerUpdateTask(context, null, object : BaseCallback<Void?>() {
					override fun onData(data: Void?) {
						AppUtils.logInfo("DemosDownloader onSuccess   ")
						Handler().post(object : Runnable {
							override fun run() {
								updateSelectionCount()
							}
						})
					}

					override fun onError(error: String?) {
						Toast.makeText(context, R.string.tablet_message_erreur_connexion_base_de_demo, Toast.LENGTH_SHORT).show()
					}
				})
			}
		})
		// The listener keeps one flag across a drag. onSelectionStarted toggles the item under the
		// finger and records in wasSelected whether it was selected before; onRangeSelected then
		// inverts isSelected when wasSelected is true, so a drag that began by unselecting keeps
		// unselecting. Example: the drag starts on selected camera 2, which is removed; a later
		// range reported with isSelected true removes those keys too.
		selectionTracker = SelectionTracker()
				.setListener(object : SelectionTracker.SimpleSelectionListener() {
					var wasSelected: Boolean = false
					override fun onSelectionStarted(i: Int) {
						AppUtils.logInfo("onSelectionStarted  start=" + i + "  ")
						// The cursor is rebuilt from the current peripheral so that adapter
						// positions map to the same rows the grid shows; selectedPeriphId is set
						// whenever the grid has rows, since onGroupClick sets it before binding.
						val cursor: Cursor? = getChildrenCursor(selectedPeriphId!!,
								PtzGlobalState.peripherals.get(selectedPeriphId!!))
						if (cursor!!.moveToPosition(i)) {
							val cameraId: Int = cursor.getInt(0)
							// Selection keys are "<peripheral id>_<camera id>", for example "3_2".
							// The same format is built in every method that reads or writes
							// selection, and in selectedKeys.
							val key: String = "" + selectedPeriphId + "_" + cameraId
							// wasSelected must be read before the toggle below, because it records
							// the state the drag started from.
							wasSelected = selection.contains(key)
							if (wasSelected) {
								selection.remove(key)
							} else {
								selection.add(key)
							}
							AppUtils.logInfo("select  ajouter " + key)
						} else {
							AppUtils.logError("err i=" + i)
						}
						cursor.close()
						// The whole peripheral list is notified because each row's checkbox
						// reflects whether any of its cameras is selected.
						periphAdapter?.notifyDataSetChanged()
						cameraAdapter?.notifyItemChanged(i)
						updateSelectionCount()
					}

					override fun onSelectionFinished(i: Int) {
						AppUtils.logInfo("onSelectionFinished    end=" + i + "   ")
						wasSelected = false
					}

					override fun onRangeSelected(start: Int, end: Int, isSelected: Boolean) {
						// Ranges reported before an adapter or peripheral exists are ignored.
						if (cameraAdapter != null
								&& selectedPeriphId != null) {
							AppUtils.logInfo("select  start=" + start + "   end=" + end + "    isselected=" + isSelected)
							val cursor: Cursor? = getChildrenCursor(selectedPeriphId!!,
									PtzGlobalState.peripherals.get(selectedPeriphId!!))
							if (start <= end) {
								var i: Int = start
								// The range is inclusive at both ends; positions the cursor cannot
								// reach are logged and skipped.
								while (i <= end) {
									if (cursor!!.moveToPosition(i)) {
										val cameraId: Int = cursor.getInt(0)
										val key: String = "" + selectedPeriphId + "_" + cameraId
										// Effective action: add when isSelected differs from
										// wasSelected, remove when they match.
										if (wasSelected) {
											if (isSelected) {
												selection.remove(key)
												AppUtils.logInfo("select  retirer " + key)
											} else {
												selection.add(key)
												AppUtils.logInfo("select  ajouter " + key)
											}
										} else {
											if (isSelected) {
												selection.add(key)
												AppUtils.logInfo("select  ajouter " + key)
											} else {
												selection.remove(key)
												AppUtils.logInfo("select  retirer " + key)
											}
										}
									} else {
										AppUtils.logError("err i=" + i)
									}
									i++
								}
							}
							cursor!!.close()
							periphAdapter?.notifyDataSetChanged()
							// Item count is inclusive, for example start 3 and end 5 refresh 3
							// items.
							cameraAdapter?.notifyItemRangeChanged(start, end - start + 1)
							updateSelectionCount()
						}
					}
				})
		val tracker = selectionTracker
		if (tracker != null) {
			cameraRecyclerView.addOnItemTouchListener(tracker)
		}
		// The modify button, shown only while the current peripheral is disconnected, returns
		// RESULT_CANCELED carrying the launching intent's extras plus id_periph_selected, then
		// finishes; it does nothing when no peripheral is chosen.
		requireView().findViewById<MaterialButton?>(R.id.fragment_selection_tablet_button_modifier).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				if (selectedPeriphId != null) {
					val mmIntent = Intent()
					val activity: Activity? = activity
					if (activity != null && activity.intent != null && activity.intent.extras != null) {
						mmIntent.putExtras(activity.intent.extras!!)
					}
					mmIntent.putExtra("id_periph_selected", selectedPeriphId!!)
					getActivity()?.setResult(Activity.RESULT_CANCELED, mmIntent)
					getActivity()?.finish()
				}
			}
		})

        bindViews(view)

        reloadPeripheralList()

		updateSelectionCount()

		// Read by the first onLoadFinished: a restored fragment reopens the saved peripheral
		// instead of auto-selecting one.
		autoSelectFirst = savedInstanceState == null
	}

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores -1 for null, matching the check in onCreate.
        outState.putInt(SAVED_ID_PERIPH_SELECTED, (if (selectedPeriphId == null) -1 else selectedPeriphId!!))
    }

	override fun onDestroyView() {
		super.onDestroyView()
		// Each adapter is released and dropped so onLoadFinished and onGroupClick build new ones
		// for the next view.
		if (periphAdapter != null) {
			periphAdapter!!.release()
			periphAdapter = null
		}
		if (cameraAdapter != null) {
			cameraAdapter!!.release()
			cameraAdapter = null
		}
	}

	/**
	 * The first cursor creates the peripheral adapter and picks a peripheral: the one named by the
	 * first preselected key, otherwise the first row, or after a restore the saved id. Later
	 * cursors only swap data, select the first row if nothing is chosen yet, and reload the camera
	 * grid when it is empty and the current peripheral has become CONNECTE, since
	 * getChildrenCursor returns no rows while it is connecting.
	 */
	override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor) {
		if (periphAdapter == null) {
			periphAdapter = PeriphAdapter(requireContext(), data)
			periphRecyclerView.setAdapter(periphAdapter)

			if (autoSelectFirst) {
				if (selectedKeys != null && !selectedKeys!!.isEmpty()) {
					// The peripheral id is the part before the first underscore, for example "3_2"
					// gives 3; a key whose prefix is not an integer makes the !! throw.
					onGroupClick(selectedKeys!![0].split("_")[0].toIntOrNull()!!)
				} else if (data.moveToFirst()) {
					onGroupClick(data.getInt(0))
				}
			} else if (selectedPeriphId != null) {
				onGroupClick(selectedPeriphId!!)
			}
		} else {
			periphAdapter!!.swapCursor(data)
			if (data.moveToFirst() && selectedPeriphId == null) {
				onGroupClick(data.getInt(0))
			}
			if (cameraAdapter != null
					&& cameraAdapter!!.getItemCount() == 0
					&& selectedPeriphId != null
					&& PtzGlobalState.peripherals.get(selectedPeriphId!!).connectionState == MediaSource.ConnectionState.CONNECTE) {
				onGroupClick(selectedPeriphId!!)
			}
		}
	}

	override fun refreshPeripheralList() {
		super.refreshPeripheralList()
		updateSelectionCount()
	}

	/**
	 * Does nothing once the fragment is detached, because the steps below need requireContext and
	 * requireView.
	 */
	fun updateSelectionCount() {
		if (!isAdded) {
			return
		}
		// In MULTIPLE mode the confirm button is visible only when exactly one peripheral exists.
		// Play uses INVISIBLE, so it keeps its space, while stop-all uses GONE; both are shown and
		// enabled only while the selection has at least one key.
		if (selectionMode === TypeSelection.MULTIPLE) {
			if (confirmButton != null) {
				confirmButton!!.isEnabled = selection.isEmpty()
			}
			if (PtzGlobalState.peripherals.size() == 1) {
				if (confirmButton != null) {
					confirmButton!!.visibility = View.VISIBLE
				}
			} else {
				if (confirmButton != null) {
					confirmButton!!.visibility = View.INVISIBLE
				}
			}
			playButton.isEnabled = !selection.isEmpty()
			playButton.visibility = if (!selection.isEmpty()) View.VISIBLE else View.INVISIBLE
			stopAllButton.isEnabled = !selection.isEmpty()
			stopAllButton.visibility = if (selection.isEmpty()) View.GONE else View.VISIBLE
		}
		// The title shows the number of selected keys through a plural resource, for example 3
		// keys give the "3" quantity string, and a fixed title when the selection is empty.
		if (selectionMode === TypeSelection.MULTIPLE_FAVORIS || selectionMode === TypeSelection.MULTIPLE) {
			val size: Int = selection.size
			if (size == 0) {
				toolbar?.setTitle(R.string.activity_selection_title_sans_selection)
			} else {
				toolbar?.title = requireContext().getResources().getQuantityString(R.plurals.camera_selectionnee_plurals, size, size)
			}
		}
		// The status text, modify button and animation follow the current peripheral's connection
		// state. The animation starts 150 ms later and is looked up again through view, so nothing
		// plays if the view is gone by then.
		if (selectedPeriphId != null) {
			val peripheriqueMobile: MediaSource = PtzGlobalState.peripherals.get(selectedPeriphId!!)
			when (peripheriqueMobile.connectionState) {
				MediaSource.ConnectionState.DECONNECTE -> {
					requireView().findViewById<TextView?>(R.id.fragment_selection_tablet_text_etat).setVisibility(View.VISIBLE)
					requireView().findViewById<TextView?>(R.id.fragment_selection_tablet_text_etat).setText(R.string.layout_selection_tablet_etat_pas_de_connexion)
					requireView().findViewById<MaterialButton?>(R.id.fragment_selection_tablet_button_modifier).setVisibility(View.VISIBLE)
					requireView().findViewById<LottieAnimationView?>(R.id.fragment_selection_tablet_animation).setVisibility(View.VISIBLE)
					requireView().findViewById<LottieAnimationView?>(R.id.fragment_selection_tablet_animation).setAnimation("probleme_connexion.json")
					Handler().postDelayed(object : Runnable {
						override fun run() {
							val view: LottieAnimationView? = this@SelectionCameraFragment.view?.findViewById<LottieAnimationView?>(R.id.fragment_selection_tablet_animation)
							view?.playAnimation()
						}
					}, 150)
				}

				MediaSource.ConnectionState.CONNEXION_EN_COURS -> {
					requireView().findViewById<TextView?>(R.id.fragment_selection_tablet_text_etat).setVisibility(View.VISIBLE)
					requireView().findViewById<TextView?>(R.id.fragment_selection_tablet_text_etat).setText(R.string.layout_selection_tablet_etat_connexion)
					requireView().findViewById<MaterialButton?>(R.id.fragment_selection_tablet_button_modifier).setVisibility(View.GONE)
					requireView().findViewById<LottieAnimationView?>(R.id.fragment_selection_tablet_animation).setVisibility(View.VISIBLE)
					requireView().findViewById<LottieAnimationView?>(R.id.fragment_selection_tablet_animation).setAnimation("connexion_tablette.json")
					Handler().postDelayed(object : Runnable {
						override fun run() {
							val view: LottieAnimationView? = this@SelectionCameraFragment.view?.findViewById<LottieAnimationView?>(R.id.fragment_selection_tablet_animation)
							view?.playAnimation()
						}
					}, 150)
				}

				MediaSource.ConnectionState.CONNECTE -> {
					requireView().findViewById<TextView?>(R.id.fragment_selection_tablet_text_etat).setVisibility(View.GONE)
					requireView().findViewById<TextView?>(R.id.fragment_selection_tablet_text_etat).setText(null as CharSequence?)
					requireView().findViewById<MaterialButton?>(R.id.fragment_selection_tablet_button_modifier).setVisibility(View.GONE)
					requireView().findViewById<LottieAnimationView?>(R.id.fragment_selection_tablet_animation).cancelAnimation()
					requireView().findViewById<LottieAnimationView?>(R.id.fragment_selection_tablet_animation).setVisibility(View.GONE)
				}
			}
		}
		// With no peripherals at all, the empty-state panel and its animation replace the list
		// background.
		if (PtzGlobalState.peripherals.size() == 0) {
			requireView().findViewById<View?>(R.id.layout_pas_de_camera_container).setVisibility(View.VISIBLE)
			requireView().findViewById<LottieAnimationView?>(R.id.layout_pas_de_camera_image_vide).playAnimation()
			periphRecyclerView.setBackground(null)
		} else {
			requireView().findViewById<View?>(R.id.layout_pas_de_camera_container).setVisibility(View.GONE)
			requireView().findViewById<LottieAnimationView?>(R.id.layout_pas_de_camera_image_vide).cancelAnimation()
			periphRecyclerView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.gris_clair_clair))
		}
	}

	/**
	 * true selects every camera of every peripheral except camera id 0, which is removed instead.
	 * For each peripheral the loop stops right after an add once resultCode is 128 or more, then
	 * moves on to the next peripheral. false clears the whole selection.
	 */
	override fun setStopped(stopped: Boolean) {
		if (stopped) {
			val array: SparseArray<MediaSource> = PtzGlobalState.peripherals
			val count: Int = array.size()
			for (i in 0..<count) {
				val peripheriqueId: Int = array.keyAt(i)
				val periphCursor: Cursor? = getChildrenCursor(peripheriqueId,
						array.valueAt(i))
				// Every cursor from getChildrenCursor is closed here after use.
				if (periphCursor!!.moveToFirst()) {
					do {
						val cameraId: Int = periphCursor.getInt(0)
						if (cameraId == 0) {
							selection.remove("" + peripheriqueId + "_" + cameraId)
						} else {
							selection.add("" + peripheriqueId + "_" + cameraId)
							if (resultCode >= 128) {
								break
							}
						}
					} while (periphCursor.moveToNext())
				}
				periphCursor.close()
			}
		} else {
			selection.clear()
		}
		updateSelectionCount()
		periphAdapter?.notifyDataSetChanged()
		cameraAdapter?.notifyDataSetChanged()
	}

	/**
	 * Makes a peripheral current and returns true only if it is already CONNECTE. Unknown ids
	 * return false without changes. In playback mode (relecture true) a peripheral is refused with
	 * a dialog unless the mode is SIMPLE and the peripheral has playback control; the same test
	 * appears in getChildrenCursor and bindGroupHolder.
	 */
	fun onGroupClick(id: Int): Boolean {
		AppUtils.logInfo("onGroupClick id=" + id + "   ")
		if (PtzGlobalState.peripherals.indexOfKey(id) < 0) {
			return false
		}
		val peripheral: MediaSource = PtzGlobalState.peripherals.get(id)
		AppUtils.logInfo("onGroupClick   etat connexion=" + peripheral.connectionState + "  ")
		if (relecture != null && relecture == true && !(relecture == true
						&& selectionMode === TypeSelection.SIMPLE && peripheral.hasPlaybackControl())) {
			AlertDialog.Builder(requireContext())
					.setTitle(R.string.relecture_impossible_titre)
					.setMessage(R.string.layout_selection_tablet_relecture_impossible)
					.setPositiveButton(R.string.label_ok, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
					.setCancelable(true)
					.create()
					.show()
			return false
		}
		// A disconnected peripheral is asked to connect but is still made current, so the grid
		// shows it as empty or connecting until a later cursor reloads it.
		if (peripheral.connectionState == MediaSource.ConnectionState.DECONNECTE) {
			AppUtils.logInfo("connexion")
			PeripheralController.connectPeripheral(context, peripheral, EmptyCallback())
		}
		// Set before the cursor is built and bound, because camera rows build their keys from
		// selectedPeriphId.
		selectedPeriphId = id
		val cursor: Cursor? = getChildrenCursor(id, peripheral)
		if (cameraAdapter == null) {
			cameraAdapter = CameraAdapter(requireContext(), cursor!!)
			cameraRecyclerView.setAdapter(cameraAdapter)
		} else {
			cameraAdapter!!.swapCursor(cursor)
		}
		if (periphAdapter != null) {
			// All peripheral rows are rebound so the selected marker moves to the new peripheral.
			periphAdapter!!.notifyItemRangeChanged(0, periphAdapter!!.getItemCount())
		}
		updateSelectionCount()
		return peripheral.connectionState == MediaSource.ConnectionState.CONNECTE
	}

	/**
	 * Returns rows of (_id = camera id, nom_camera = name) that the caller must close. The cursor
	 * is empty while the peripheral is connecting or when playback mode refuses it; otherwise
	 * there is one row per channelNames entry, in SparseArray key order.
	 */
	fun getChildrenCursor(peripheriqueId: Int, peripherique: MediaSource): Cursor? {
		val columns: Array<String?> = arrayOf<String?>("_id", "nom_camera")
		AppUtils.logInfo("getChildrenCursor id=" + peripheriqueId + "   peripherique id =" + peripherique.config.dbId)
		when (peripherique.connectionState) {
			MediaSource.ConnectionState.CONNEXION_EN_COURS -> return MatrixCursor(columns, 0)
			else -> {
			}
		}
		AppUtils.logInfo("periph = " + peripherique.config.name + " ")
		AppUtils.logInfo("    test1 = " + (relecture == null) + " ")
		AppUtils.logInfo("    test2 = " + !relecture!! + " ")
		AppUtils.logInfo("    test3 = " + (relecture!! && selectionMode === TypeSelection.SIMPLE && peripherique.hasPlaybackControl()) + " ")
		if (relecture != null && relecture == true && !(relecture == true
						&& selectionMode === TypeSelection.SIMPLE && peripherique.hasPlaybackControl())) {
			return MatrixCursor(columns, 0)
		}
		// portNumber plus channel count only sets the initial capacity; the rows actually added
		// come from channelNames.
		val cameraCount: Int = peripherique.portNumber + peripherique.getChannelCount()
		val channelNames: SparseArray<String?> = peripherique.channelNames
		val mcCursor: MatrixCursor = MatrixCursor(columns, cameraCount)
		val count: Int = channelNames.size()
		for (i in 0..<count) {
			val cameraId: Int = channelNames.keyAt(i)
			val cameraName: String? = channelNames.valueAt(i)
			if (relecture ?: false) {
				// audio channel 0 is only listed when the device supports audio
				if (cameraId != 0 || peripherique.isAudioAvailable) {
					mcCursor.addRow(arrayOf<Any?>(cameraId, cameraName))
				}
			} else {
				mcCursor.addRow(arrayOf<Any?>(cameraId, cameraName))
			}
		}
		return mcCursor
	}

	/**
	 * Selects or clears every camera of one peripheral from its list checkbox. Disconnected
	 * peripherals are ignored, and onGroupClick first makes this peripheral current so the grid
	 * shows the cameras being changed.
	 */
	private fun updateChildrenSelection(allSelected: Boolean, peripheriqueId: Int, peripherique: MediaSource) {
		if (peripherique.connectionState == MediaSource.ConnectionState.DECONNECTE) {
			return
		}
		val selectionCantHaveChange: Boolean = onGroupClick(peripheriqueId)
		val childCursor: Cursor? = getChildrenCursor(peripheriqueId, peripherique)
		val childrenCount: Int = childCursor!!.getCount()
		if (childCursor.moveToFirst()) {
			// Selecting all skips camera 0 (it is removed) and, like setStopped, stops after an
			// add once resultCode is 128 or more; clearing removes every row's key, camera 0
			// included.
			if (allSelected) {
				do {
					val cameraId: Int = childCursor.getInt(0)
					if (cameraId == 0) {
						selection.remove("" + peripheriqueId + "_" + cameraId)
					} else {
						selection.add("" + peripheriqueId + "_" + cameraId)
						if (resultCode >= 128) {
							break
						}
					}
				} while (childCursor.moveToNext())
			} else {
				do {
					val cameraId: Int = childCursor.getInt(0)
					selection.remove("" + peripheriqueId + "_" + cameraId)
				} while (childCursor.moveToNext())
			}
		}
		childCursor.close()
		// The peripheral list is notified again only when onGroupClick returned false.
		if (!selectionCantHaveChange) {
			if (periphAdapter != null) {
				periphAdapter!!.notifyItemRangeChanged(0, periphAdapter!!.getItemCount())
			}
		}
		// childrenCount matches the grid because onGroupClick just loaded the same peripheral's
		// rows.
		cameraAdapter?.notifyItemRangeChanged(0, childrenCount)
		updateSelectionCount()
	}

	/**
	 * Adds or removes one camera key, then refreshes the counts, every peripheral row (for its
	 * checkbox) and every camera row.
	 */
	private fun updateChildSelection(isSelected: Boolean, peripheriqueId: Int, cameraId: Int) {
		val key: String = "" + peripheriqueId + "_" + cameraId
		if (isSelected) {
			selection.add(key)
		} else {
			selection.remove(key)
		}
		updateSelectionCount()
		periphAdapter?.notifyDataSetChanged()
		if (cameraAdapter != null) {
			cameraAdapter!!.notifyItemRangeChanged(0, cameraAdapter!!.getItemCount())
		}
	}

	/**
	 * Binds peripheral rows from the loader cursor, where column 0 is the peripheral id used to
	 * look up PtzGlobalState.peripherals.
	 */
	inner class PeriphAdapter(context: Context, c: Cursor) : CursorAdapterBase(context, c) {
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			return createGroupHolder(parent, viewType)
		}

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, cursor: Cursor?) {
			bindGroupHolder(holder as GroupHolder, cursor!!)
		}

		fun createGroupHolder(parent: ViewGroup, viewType: Int): GroupHolder {
			val vi: LayoutInflater = requireContext().getSystemService(AppCompatActivity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
			val convertView: View? = vi.inflate(R.layout.item_gridview_periphs, parent, false)
			return GroupHolder(convertView!!)
		}

		fun bindGroupHolder(holder: GroupHolder, cursor: Cursor) {
			val id: Int = cursor.getInt(0)
			val peripherique: MediaSource = PtzGlobalState.peripherals.get(id)
			// The first row hides its separator, except in MULTIPLE mode.
			if (cursor.getPosition() == 0 && selectionMode !== TypeSelection.MULTIPLE) {
				holder.separator.visibility = View.INVISIBLE
			} else {
				holder.separator.visibility = View.VISIBLE
			}
			// Any exception while binding leaves the row as a "..." placeholder with its spinner
			// showing and its checkbox hidden.
			try {
				// Highlighted rows layer the periph_background color under the theme's
				// selectableItemBackground; a row is highlighted when containsPrefix matches
				// "<id>_" in selectedKeys.
				val attrs: IntArray = intArrayOf(android.R.attr.selectableItemBackground)
				val b: TypedArray = requireContext().obtainStyledAttributes(attrs)
				val normalBg: Drawable? = b.getDrawable(0)
				b.recycle()
				val d: Array<Drawable?> = arrayOfNulls<Drawable?>(2)
				d[0] = ContextCompat.getDrawable(requireContext(), R.color.periph_background)
				d[1] = normalBg
				val selectedBg: Drawable = LayerDrawable(d)
				val selectionCantHaveChange: Boolean = if (this@SelectionCameraFragment.selectedKeys != null) MobileSelectionFragment.containsPrefix(id.toString() + "_", this@SelectionCameraFragment.selectedKeys!!) else false
				holder.itemView.background = if (selectionCantHaveChange) selectedBg else normalBg
				holder.itemView.setOnClickListener(object : View.OnClickListener {
					override fun onClick(v: View?) {
						onGroupClick(id)
						holder.selectedView.visibility = View.VISIBLE
					}
				})
				// View.NO_ID stands in for a null selectedPeriphId so the comparison with a real
				// id fails.
				val isPeriphSelected: Boolean = (if (selectedPeriphId == null) View.NO_ID else selectedPeriphId!!) == id
				holder.selectedView.visibility = if (isPeriphSelected) View.VISIBLE else View.INVISIBLE

				holder.text.text = peripherique.config.name
				// A peripheral refused in playback mode shows the "impossible" icon and dim text;
				// otherwise the text is bright only while it is CONNECTE.
				if (relecture != null && relecture == true && !(relecture == true
								&& selectionMode === TypeSelection.SIMPLE && peripherique.hasPlaybackControl())) {
					holder.impossibleImage.visibility = View.VISIBLE
					holder.text.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_s2_low))
				} else {
					holder.impossibleImage.visibility = View.GONE
					holder.text.setTextColor(when (peripherique.connectionState) {
						MediaSource.ConnectionState.CONNECTE -> ContextCompat.getColor(requireContext(), R.color.text_s2_high)
						else -> ContextCompat.getColor(requireContext(), R.color.text_s2_low)
					})
				}
				// NVR and DVR technologies get the recorder icon first; other devices are told
				// apart by peripheralType.
				holder.image.setImageResource(when (peripherique.config.technology) {
					DeviceType2.NVR, DeviceType2.DVR -> R.drawable.nvr
					else -> when (peripherique.config.peripheralType) {
						Generation.ONVIF, Generation.GENERIQUE -> R.drawable.autre_marque
						else -> R.drawable.peripherique
					}
				})

				// A long press opens the manage popup only when isAdvancedGestion is true;
				// choosing an item returns the same cancel result as the modify button, with this
				// row's id.
				holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
					override fun onLongClick(v: View?): Boolean {
						if (isAdvancedGestion) {
							val popup: PopupGererPeripherique = PopupGererPeripherique(this@SelectionCameraFragment.context, object : PopupGererPeripherique.GererPeripheriqueListener {
								override fun onItemSelected() {
									val mmIntent = Intent()
									val activity: Activity? = activity
									if (activity != null && activity.intent != null && activity.intent.extras != null) {
										mmIntent.putExtras(activity.intent.extras!!)
									}
									mmIntent.putExtra("id_periph_selected", id)
									getActivity()?.setResult(Activity.RESULT_CANCELED, mmIntent)
									getActivity()?.finish()
								}
							})
							popup.showAsDropDown(holder.itemView)
							return true
						} else {
							return false
						}
					}
				})
				// The checkbox shows whether this peripheral has any selected camera, is visible
				// only outside SIMPLE mode for connected peripherals, and stays enabled once
				// resultCode reaches 128 only if it is checked, so it can still be unchecked.
				holder.checkBox.setChecked(hasSelectionFor(id))
				holder.checkBox.visibility = if (selectionMode !== TypeSelection.SIMPLE && peripherique.connectionState == MediaSource.ConnectionState.CONNECTE) View.VISIBLE else View.INVISIBLE
				holder.loading.visibility = if (peripherique.connectionState == MediaSource.ConnectionState.CONNEXION_EN_COURS) View.VISIBLE else View.GONE
				holder.checkBox.setEnabled(resultCode < 128 || holder.checkBox.isChecked())

				holder.checkBox.setOnClickListener(object : View.OnClickListener {
					override fun onClick(v: View?) {
						// The CheckBox has already toggled when its click listener runs, so
						// isChecked is the new state to apply to all cameras.
						updateChildrenSelection(holder.checkBox.isChecked(), id, peripherique)
						holder.selectedView.visibility = View.VISIBLE
					}
				})
			} catch (e: Exception) {
				holder.text.text = "..."
				holder.text.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_s2_low))
				holder.checkBox.setChecked(false)
				holder.checkBox.visibility = View.INVISIBLE
				holder.loading.visibility = View.VISIBLE
				holder.impossibleImage.visibility = View.GONE
				holder.text.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_s2_low))
			}
		}
	}

	/**
	 * Binds camera rows of the current peripheral from getChildrenCursor rows (column 0 is the
	 * camera id, column 1 the name).
	 */
	inner class CameraAdapter(context: Context, c: Cursor) : CursorAdapterBase(context, c) {
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			return createChildHolder(parent, viewType)
		}

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, cursor: Cursor?) {
			bindChildHolder(holder as CameraChildHolder, cursor!!)
		}

		fun createChildHolder(parent: ViewGroup, viewType: Int): CameraChildHolder {
			val vi: LayoutInflater = requireContext().getSystemService(AppCompatActivity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
			val convertView: View? = vi.inflate(R.layout.item_gridview_camera, parent, false)
			return CameraChildHolder(convertView!!)
		}

		fun bindChildHolder(holder: CameraChildHolder, cursor: Cursor) {
			try {
				// Thrown into the catch below, which shows the error string instead of a camera.
				if (selectedPeriphId == null) {
					throw IllegalStateException("id_periph_selected null")
				}

				// The position is captured so a long press starts the drag selection from this
				// row.
				val position: Int = cursor.getPosition()

				val cameraId: Int = cursor.getInt(0)
				val key: String = "" + selectedPeriphId + "_" + cameraId

				// Keys present in selectedKeys get the highlighted background. In SIMPLE mode
				// they also cannot be picked again, both here and in the container click below.
				val selectionCantHaveChange: Boolean = if (this@SelectionCameraFragment.selectedKeys != null) MobileSelectionFragment.containsPeripheral(key, this@SelectionCameraFragment.selectedKeys!!) else false

				val selected: Boolean = selection.contains(key)
				holder.checkBox.setChecked(selected)
				holder.cardView.setSelected(selected)
				holder.checkBox.visibility = if (selectionMode !== TypeSelection.SIMPLE) View.VISIBLE else View.INVISIBLE
				// Same rule as the peripheral checkbox: once resultCode reaches 128 only checked
				// cameras stay clickable, and the container follows the checkbox.
				holder.checkBox.isEnabled = resultCode < 128 || holder.checkBox.isChecked()
				holder.container.setEnabled(holder.checkBox.isEnabled())

				holder.text.text = cursor.getString(1)
				var background: Drawable? = null
				if (selectionCantHaveChange) {
					background = ContextCompat.getDrawable(requireContext(), R.color.periph_background)
				}
				holder.container.background = background
				holder.checkBox.setOnClickListener(object : View.OnClickListener {
					override fun onClick(v: View?) {
						updateChildSelection(holder.checkBox.isChecked(), selectedPeriphId!!, cameraId)
						holder.cardView.setSelected(holder.checkBox.isChecked())
					}
				})
				holder.itemView.setEnabled(!(selectionMode === TypeSelection.SIMPLE && selectionCantHaveChange))
				holder.container.setOnClickListener(object : View.OnClickListener {
					override fun onClick(v: View?) {
						// In SIMPLE mode a tap replaces the whole selection with this key and
						// validates at once; in other modes the tap flips the checkbox by hand,
						// since a container click does not toggle it.
						if (selectionMode === TypeSelection.SIMPLE) {
							if (!selectionCantHaveChange) {
								selection.clear()
								selection.add(key)
								validateSelection()
							}
						} else {
							holder.checkBox.setChecked(!holder.checkBox.isChecked())
							updateChildSelection(holder.checkBox.isChecked(), selectedPeriphId!!, cameraId)
							holder.cardView.setSelected(holder.checkBox.isChecked())
						}
					}
				})
				if (selectionMode !== TypeSelection.SIMPLE) {
					holder.container.setOnLongClickListener(object : View.OnLongClickListener {
						override fun onLongClick(v: View?): Boolean {
							AppUtils.logInfo("long click  position = " + position)
							selectionTracker?.startSelection(position)
							return true
						}
					})
				}

				// Thumbnails are read from the app files dir under vignettes/<peripheral
				// id>/<camera id>.jpg, for example vignettes/3/2.jpg, and drawn center-cropped at
				// 150 x 113 dp.
				val dirRef: File? = FileUtils.getAppFilesDir(this@SelectionCameraFragment.context, false)

				val dir: File? = FileUtils.getSubDir(this@SelectionCameraFragment.context, dirRef, "vignettes/" + selectedPeriphId, false)
				val file: File = File(dir, cameraId.toString() + ".jpg")
				if (file.exists()) {
					Picasso.get().load(file).resize(AppUtils.dpToPx(this@SelectionCameraFragment.context, 150), AppUtils.dpToPx(this@SelectionCameraFragment.context, 113))
							.centerCrop()
							.into(holder.image)
				} else {
					// The image is cleared when no file exists so a recycled holder does not keep
					// another camera's thumbnail.
					holder.image.setImageDrawable(null)
				}
			} catch (e: Exception) {
				holder.text.text = getString(R.string.tablet_message_erreur_connexion_base_de_demo)
				holder.image.setImageDrawable(null)
			}
		}
	}

	/**
	 * Looks up a peripheral row's views once, for reuse by bindGroupHolder.
	 */
	inner class GroupHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val text: TextView
		val checkBox: CheckBox
		val loading: ProgressBar
		val separator: View
		val selectedView: View
		val image: ImageView
		val impossibleImage: View

		init {
			text = itemView.findViewById<TextView?>(R.id.layout_camera_item_groupe_text)
			checkBox = itemView.findViewById<CheckBox?>(R.id.layout_camera_item_groupe_cb)
			loading = itemView.findViewById<ProgressBar?>(R.id.layout_camera_item_groupe_loading)
			separator = itemView.findViewById<View?>(R.id.layout_camera_item_groupe_separator)
			selectedView = itemView.findViewById<View?>(R.id.layout_camera_item_groupe_selected_view)
			image = itemView.findViewById<ImageView?>(R.id.layout_camera_item_groupe_image)
			impossibleImage = itemView.findViewById<View?>(R.id.layout_camera_item_groupe_image_impossible)
		}
	}

	/**
	 * Looks up a camera cell's views once, for reuse by bindChildHolder.
	 */
	inner class CameraChildHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val text: TextView
		val checkBox: CheckBox
		val image: ImageView
		val cardView: CardView
		val container: View

		init {
			text = itemView.findViewById<TextView?>(R.id.layout_camera_item_child_text)
			checkBox = itemView.findViewById<CheckBox?>(R.id.layout_camera_item_child_cb)
			image = itemView.findViewById<ImageView?>(R.id.layout_camera_item_child_img)
			cardView = itemView.findViewById<CardView?>(R.id.layout_camera_item_child_cardview)
			container = itemView.findViewById<View?>(R.id.layout_camera_item_child_cardview_container)
		}
	}

	/**
	 * Passed to connectPeripheral in onGroupClick; it ignores both the result and the error.
	 */
	internal class EmptyCallback : ResultCallback4<Any?>() {
		public override fun onResult(`object`: Any?, id: Int) {
		}

		public override fun onError(error: String?) {
		}
	}

	companion object {
		private const val SAVED_ID_PERIPH_SELECTED = "id_periph_selected"

		/**
		 * Builds the fragment with the three arguments that onCreate reads back under the same
		 * keys; selection may be null, meaning no preselected keys.
		 */
		fun newInstance(typeSelection: TypeSelection, selection: ArrayList<String>?, isRelecture: Boolean): SelectionCameraFragment {
			val selectionCameraFragment: SelectionCameraFragment = SelectionCameraFragment()
			val args: Bundle = Bundle()
			args.putSerializable("typeSelection", typeSelection)
			args.putStringArrayList("selection", selection)
			args.putBoolean("isRelecture", isRelecture)
			selectionCameraFragment.setArguments(args)
			return selectionCameraFragment
		}
	}
}
