/*
 * Displays Testimonial entries in a RecyclerView; addItem only appends. bindItem styles each row
 * as a guest or a member. A guest gets a black tint on the left block, a help icon and the guest
 * label in place of a name, while a member gets no tint, a person icon and their user name. Both
 * show the phone number, message and date.
 */
package app.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pasarkuota.apk.R;

import java.util.ArrayList;

import app.config.Testimonial;

public class TestimonialAdapter extends RecyclerView.Adapter {
    static class TestimonialViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout leftLayout;
        ImageView iconView;
        TextView userView, messageView, phoneView, dateView;

        TestimonialViewHolder(View itemView) {
            super(itemView);
            leftLayout = itemView.findViewById(R.id.left);
            iconView = itemView.findViewById(R.id.icon);
            userView = itemView.findViewById(R.id.user);
            messageView = itemView.findViewById(R.id.message);
            phoneView = itemView.findViewById(R.id.phoneNumber);
            dateView = itemView.findViewById(R.id.date);
        }
    }

    /**
     * Raw list of Testimonial; nothing here removes entries, so it only grows.
     */
    private final ArrayList items = new ArrayList<Testimonial>();

    public void addItem(Testimonial testimonial) {
        items.add(testimonial);
        // Notifies only the appended last position.
        notifyItemInserted(getItemCount() - 1);
    }

    public void bindItem(TestimonialViewHolder holder, int position) {
        Testimonial item = (Testimonial) items.get(position);

        // Guest styling is applied here and reset for members, so recycled views do not keep it.
        if(item.isMember() == false) {
            // non member
            holder.leftLayout.setBackgroundTintList(ColorStateList.valueOf(holder.leftLayout.getContext().getResources().getColor(R.color.black)));
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(holder.iconView.getContext(), R.drawable.ic_help_outline_black_24dp));
            holder.userView.setText(holder.userView.getContext().getString(R.string.guest));
        } else {
            holder.leftLayout.setBackgroundTintList(null);
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(holder.iconView.getContext(), R.drawable.ic_person_white_24dp));
            holder.userView.setText(item.getUserName());
        }
        // These three fields are set on every bind, whatever the membership.
        holder.phoneView.setText(item.getPhoneNumber());
        holder.messageView.setText(item.getMessage());
        holder.dateView.setText(item.getDate());
    }

    @NonNull
    @Override
    public TestimonialViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A single row type from the testimonial_list layout; viewType is ignored.
        return new TestimonialViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.testimonial_list, parent, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((TestimonialViewHolder) holder, position);
    }
}
