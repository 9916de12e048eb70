/*
 * Base fragment that shows a stream entry in a bottom sheet and turns the sheet's share action
 * into a system chooser. showBottomSheet adds the sheet as a child fragment, and onAttachFragment
 * then sets its share listener. Because the listener is set on attach, a sheet that the fragment
 * manager restores also gets it.
 */
package heise.fragment;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import heise.dialog.StreamEntryBottomSheet;
import heise.model.json.StreamEntry;
import heise.utils.ShareUtils;

public abstract class StreamEntryBottomSheetFragment extends EventBusFragment {

    protected void showBottomSheet(StreamEntry entry) {
        StreamEntryBottomSheet sheet = StreamEntryBottomSheet.newInstance(entry);
        sheet.show(getChildFragmentManager(), StreamEntryBottomSheet.class.getName());
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        if (childFragment instanceof StreamEntryBottomSheet) {
            StreamEntryBottomSheet sheet = (StreamEntryBottomSheet) childFragment;

            sheet.setOnStreamEntryShareListener(entry -> {
                Intent shareIntent = ShareUtils.getShareIntent(requireContext(), entry);
                // A null chooser title leaves the title to the system.
                startActivity(Intent.createChooser(shareIntent, null));
            });
        }
    }
}
