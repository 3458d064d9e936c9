/*
 * Shows a list of blog entries read from a bundled raw resource and parsed into a Blogs object,
 * one row per entry with its title and subtitle. A tap opens MagazineDetailActivity with the whole
 * Blogs object and the tapped position. If reading or parsing throws, the error is only logged; a
 * null blog makes the list empty.
 */
package com.cyveren.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveren.baking.MagazineDetailActivity;
import com.cyveren.baking.R;
import com.cyveren.baking.bean.Blogs;
import com.cyveren.lib.util.Logger;

import java.io.DataInputStream;

public class HomePageBlogFragment extends Fragment {

    private View root;

    public ListView listView;

    public BaseAdapter adapter;

    private Blogs blog;

    /**
     * Caches a row's two text views: recipeName shows the title and materialText the subtitle.
     */
    public class ViewHolder {

        private TextView recipeName;

        private TextView materialText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so init can look up the list view after creation.
        root = inflater.inflate(R.layout.f_home_page_blog, null);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();
    }

    private void init() {
        // The blog list is bundled as a raw resource
        try {
            // The whole resource is read into a buffer sized from the stream's available() count
            // with one read call, then decoded as UTF-8.
            DataInputStream dis = new DataInputStream(getResources().openRawResource(R.raw.blogs));
            byte[] data = new byte[dis.available()];
            dis.read(data);
            dis.close();
            String result = new String(data, 0, data.length, "utf-8");
            blog = new Blogs();
            blog.parse(result);
        } catch (Exception e) {
            // Any failure in reading, decoding or parsing lands here; blog stays null if the
            // failure comes before it is created.
            Logger.w(e);
        }
        adapter = new BaseAdapter() {

            @Override
            public long getItemId(int position) {
                // getItemId and getItem are placeholders; the click handler reads entries from
                // blog by position.
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                // Zero rows when blog is null, so a failed load shows an empty list.
                return blog == null ? 0 : blog.blogs.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;
                // A recycled row brings its holder in its tag; a new row is inflated and its
                // holder stored on it.
                if (convertView != null) {
                    viewHolder = (ViewHolder) convertView.getTag();
                } else {
                    viewHolder = new ViewHolder();
                    convertView = View.inflate(getActivity().getApplicationContext(), R.layout.v_blog_list_item, null);
                    viewHolder.recipeName = ((TextView) convertView.findViewById(R.id.blog_list_item_name));
                    viewHolder.materialText = ((TextView) convertView.findViewById(R.id.blog_list_item_sub_name));

                    convertView.setTag(viewHolder);
                }
                // This list has no header rows, so position indexes blog.blogs directly.
                Blogs.Blog tempBlog = blog.blogs.get(position);
                viewHolder.recipeName.setText(tempBlog.title);
                viewHolder.materialText.setText(tempBlog.subtitle);

                return convertView;
            }
        };

        listView = (ListView) root.findViewById(R.id.blog_listview);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MagazineDetailActivity.class);
                // The whole Blogs object goes in under "MAGAZINE_URL" and the tapped index under
                // "postion"; as an extra the object must be Serializable or Parcelable.
                intent.putExtra("MAGAZINE_URL", blog);
                intent.putExtra("postion", position);
                getActivity().startActivity(intent);
            }

        });
    }
}
