/*
 * Binds attendance records to rows that show each visitor's photo, their name with any extra
 * guests, the entry date, block, contact, and entry and exit times. Photos load through Picasso,
 * with a default image shown until loading finishes. An empty phone number or exit time is shown
 * as "-".
 */
package com.cymevo.visitor.clubhouse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ClubHouseAttendAdapter extends RecyclerView.Adapter<ClubHouseAttendAdapter.MyViewHolder>{

    Context context;
    List<AttendanceModel> attendanceList;

    public ClubHouseAttendAdapter(Context context, List<AttendanceModel> attendanceList) 
    {
        this.context = context;
        this.attendanceList = attendanceList;
    }

    @NonNull
    @Override
    public ClubHouseAttendAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) 
    {
        // Inflates with the adapter's context rather than the parent's. Passing attachToRoot as
        // false lets RecyclerView add the row itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.club_house_attend_single_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ClubHouseAttendAdapter.MyViewHolder holder, int position) 
    {
        Picasso.get().load(attendanceList.get(position).getProfile_image())
                .placeholder(R.drawable.default_image)
                .into(holder.member_pic);

        // no_of_visitors is a numeric string that counts the member plus guests. "3" gives "Name
        // (+2)", while "1" or "0" shows the name alone. A non-numeric value throws
        // NumberFormatException.
        if (Integer.parseInt(attendanceList.get(position).getNo_of_visitors())>1)
        {
            holder.member_name.setText(attendanceList.get(position).getName()+" (+"+(Integer.parseInt(attendanceList.get(position).getNo_of_visitors()) - 1)+")");
        }
        else
        {
            holder.member_name.setText(attendanceList.get(position).getName());
        }

        holder.entry_date.setText(attendanceList.get(position).getIn_date());
        holder.member_block.setText(attendanceList.get(position).getBlock());

        // The phone value must be non-null, since equals is called on it. Only the empty string is
        // replaced by "-".
        if (attendanceList.get(position).getMobile_phone().equals(""))
        {
            holder.member_contact.setText("-");
        }
        else
        {
            holder.member_contact.setText(attendanceList.get(position).getMobile_phone());
        }

        // The time is prefixed with the localized entry label. For example, with a label of
        // "Entry" and an in time of 10:30 the text is "Entry: 10:30".
        holder.entry_time.setText(context.getResources().getString(R.string.entry_label) +": " +attendanceList.get(position).getIn_time());

        // An empty out time shows a bare "-" without the exit label. Like the phone value, the out
        // time must be non-null.
        if (!attendanceList.get(position).getOut_time().equals(""))
        {
            holder.exit_time.setText(context.getResources().getString(R.string.exit_label) +": " +attendanceList.get(position).getOut_time());
        }
        else
        {
            holder.exit_time.setText("-");
        }
    }

    @Override
    public int getItemCount() {
        return attendanceList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder
    {
        TextView member_name, entry_date, member_block,
                member_contact,  entry_time,  exit_time;
        ImageView member_pic;

        public MyViewHolder(@NonNull View itemView)
        {
            super(itemView);
            member_pic = (ImageView) itemView.findViewById(R.id.member_pic);
            member_name = (TextView) itemView.findViewById(R.id.member_name);
            entry_date = (TextView) itemView.findViewById(R.id.member_entry_date);
            member_block = (TextView) itemView.findViewById(R.id.member_block);
            member_contact = (TextView) itemView.findViewById(R.id.member_contact);
            entry_time = (TextView) itemView.findViewById(R.id.member_entry_time);
            exit_time = (TextView) itemView.findViewById(R.id.member_exit_time);


        }
    }
}
