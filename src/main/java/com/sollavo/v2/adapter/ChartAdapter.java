/*
 * Displays a listening-time chart in a RecyclerView: row 0 is a header built from the
 * TopChartUserModel itself, and every later row is one entry of its chart user list. The item
 * count is the list size plus one, and the simple rows read the entry at position minus one to
 * skip the header. Both holder types share view lookup and badge-colour mapping from a common base
 * holder. Both load avatars with Glide and fall back to the bundled default avatar when the
 * profile image is empty.
 */
package com.sollavo.v2.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.sollavo.core.models.ChartUserModel;
import com.sollavo.core.models.TopChartUserModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.utils.ImageUtils;
import com.bralevio.v2.rc.R;

public class ChartAdapter extends RecyclerView.Adapter<ChartAdapter.ChartViewHolder> {

    private final static int TOP_USER = 1;
    private final static int SIMPLE_USER = 2;
    private TopChartUserModel topUser;

    public ChartAdapter(TopChartUserModel topUser) {
        this.topUser = topUser;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header; for example, 4 chart users give 5 rows. topUser and its
        // list must be non-null.
        return topUser.getChartUsersList().size() + 1;
    }

    @Override
    public void onBindViewHolder(@NonNull ChartViewHolder holder, int position) {
        holder.onBind(position);
    }

    @NonNull
    @Override
    public ChartViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == TOP_USER) {
            return new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chart_top_user_list_item, viewGroup, false));
        }
        return new SimpleUserViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chart_simple_user_list_item, viewGroup, false));
    }

    @Override
    public int getItemViewType(int position) {

        // Only position 0 is the header, so the header exists even when the user list is empty.
        return position == 0 ? TOP_USER : SIMPLE_USER;
    }

    public class ChartViewHolder extends RecyclerView.ViewHolder {

        CircularImageView avatar;
        TextView totalHours;
        TextView userName;
        TextView userRating;

        protected View item;

        ChartViewHolder(@NonNull View view) {
            super(view);
            item = view;
            // initViews runs from this constructor, so a subclass override executes before the
            // subclass constructor body; the subclass fields have no initializers, which is why
            // the values it assigns are not reset afterwards.
            initViews();
        }


        /**
         * Maps badge levels 1 to 5 to their colour resources and anything else, including 0 or
         * negative levels, to black, then resolves the resource to a colour int through the
         * holder's context.
         */
        int getColorByBadge(int badgeLevel) {
            int color;
            // badge levels: 1 bronze, 2 silver, 3 gold, 4 platinum, 5 elite
            switch (badgeLevel) {
                case 1:
                    color = R.color.chart_achievement_bronze;
                    break;
                case 2:
                    color = R.color.chart_achievement_silver;
                    break;
                case 3:
                    color = R.color.chart_achievement_gold;
                    break;
                case 4:
                    color = R.color.chart_achievement_platinum;
                    break;
                case 5:
                    color = R.color.chart_achievement_elite;
                    break;
                default:
                    color = R.color.black;
                    break;
            }
            return itemView.getContext().getResources().getColor(color);
        }

        public void initViews() {
            avatar = item.findViewById(R.id.usersAvatar);
            userName = item.findViewById(R.id.usersFullName);
            userRating = item.findViewById(R.id.usersPosition);
            totalHours = item.findViewById(R.id.totalListeningTime);
        }

        /**
         * Base binding does nothing; each subclass fills the views it found in initViews.
         */
        public void onBind(int position) {

        }
    }

    public class HeaderViewHolder extends ChartViewHolder {


        private TextView totalHoursTitle;
        private TextView monthlyHours;
        private TextView monthlyHoursTitle;

        HeaderViewHolder(@NonNull View view) {
            super(view);
        }

        @Override
        public void initViews() {
            super.initViews();
            monthlyHours = item.findViewById(R.id.monthlyListeningTime);
            monthlyHoursTitle = item.findViewById(R.id.monthlyListeningTimeTitle);
            totalHoursTitle = item.findViewById(R.id.totalListeningTimeTitle);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            userName.setText(topUser.getUserFullName());
            // The header shows the top user's current level where simple rows show their chart
            // position, and colours it by that same level.
            userRating.setText(String.valueOf(topUser.getCurrentLevel()));

            totalHours.setText(topUser.getTotalListeningTime());
            monthlyHours.setText(topUser.getMonthlyListeningTime());
            monthlyHoursTitle.setText(LocaleUtils.getInstance().getString(R.string.chart_monthly_title));
            totalHoursTitle.setText(LocaleUtils.getInstance().getString(R.string.chart_total_title));

            int color = getColorByBadge(topUser.getCurrentLevel());
            avatar.setBorderColor(color);
            userRating.setTextColor(getColorByBadge(topUser.getCurrentLevel()));
            // An empty or null profile image is replaced by the local path ImageUtils builds for
            // the default avatar before it is parsed as a URI.
            String profileImage = TextUtils.isEmpty(topUser.getProfileImage()) ?
                    ImageUtils.generateLocalPath(R.drawable.default_avatar) :
                    topUser.getProfileImage();

            Glide
                    .with(item)
                    .load(Uri.parse(profileImage))
                    .centerCrop()
                    .placeholder(R.drawable.default_avatar)
                    .into(avatar);
        }
    }

    public class SimpleUserViewHolder extends ChartViewHolder {

        SimpleUserViewHolder(@NonNull View view) {
            super(view);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);
            // Subtracting one skips the header row: position 1 reads list index 0, and position 3
            // reads index 2.
            ChartUserModel user = topUser.getChartUsersList().get(position - 1);
            userName.setText(user.getUserFullName());
            userRating.setText(String.valueOf(user.getPosition()));
            totalHours.setText(user.getTotalListeningTime());
            // The rating text shows the chart position but is coloured by the user's badge level.
            userRating.setTextColor(getColorByBadge(user.getBadgeLevel()));
            avatar.setBorderColor(getColorByBadge(user.getBadgeLevel()));

            String profileImage = TextUtils.isEmpty(user.getProfileImage()) ?
                    ImageUtils.generateLocalPath(R.drawable.default_avatar) :
                    user.getProfileImage();

            Glide
                    .with(item)
                    .load(Uri.parse(profileImage))
                    .centerCrop()
                    .placeholder(R.drawable.default_avatar)
                    .into(avatar);
        }
    }
}
