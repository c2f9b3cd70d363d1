/*
 * Drives two footer areas of an activity with view animations: an info bar that animates away and
 * is then removed from layout, and a button tray toggled by the ft_menu button. setupFooterMenu
 * must run before the tray is used, since it loads both tray animations and installs the click
 * handler that starts them. Visibility is changed inside the animation callbacks, and the click
 * handler reads it back to decide which direction to play.
 */
package app.backup;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import gmin.app.reservations.hr2g.free.R;

public class FooterAnimator {

    private Animation btnsOutAnimation;
    private Animation btnsInAnimation;

    /**
     * The bar is set GONE only when the animation ends, so it stays on screen while it animates
     * out.
     */
    private void hideFooterInfoBar(final Activity context){

        final Animation animation = AnimationUtils.loadAnimation(context.getApplicationContext(),  R.anim.anim_hide_fotter_infobar);
        animation.setAnimationListener( new Animation.AnimationListener() {
            public void onAnimationEnd(Animation anim) {
                context.findViewById(R.id.listview_footerA).setVisibility(View.GONE);

            }

            public void onAnimationRepeat(Animation anim) {
            }


            public void onAnimationStart(Animation anim) {
            }
        });
        context.findViewById(R.id.listview_footerA).startAnimation(animation);

    }

    public void hideFooterInfoBarIfShown( final Activity context ) {
        // Skips the animation when the bar is already hidden, so it is not replayed on a view
        // nobody can see.
        if(context.findViewById(R.id.listview_footerA).getVisibility() == View.VISIBLE)
            hideFooterInfoBar(context);
    }

    public void setupFooterMenu(final Activity context)
    {
        btnsOutAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(),
                R.anim.anim_ft_btns_out);
        btnsOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation anim) {
                // set to hide icon
                ((ImageButton)context.findViewById(R.id.ft_menu)).setImageResource(ThemeUtils.getThemeAttrResourceId(context,R.attr.fotterMenuRoundHide_ico));
            }

            public void onAnimationRepeat(Animation anim) {
            }
            public void onAnimationStart(Animation anim) {
                // Made visible at the start so the tray can be seen while it animates in; the icon
                // swaps to the hide image only at the end.
                context.findViewById(R.id.footer_btns_layout).setVisibility( View.VISIBLE );
            }
        });

        btnsInAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(),
                R.anim.anim_ft_btns_in);
        btnsInAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation anim) {
                context.findViewById(R.id.footer_btns_layout).setVisibility( View.INVISIBLE );
                // set to show icon
                ((ImageButton)context.findViewById(R.id.ft_menu)).setImageResource(ThemeUtils.getThemeAttrResourceId(context,R.attr.fotterMenuRoundMenu_ico));
            }

            public void onAnimationRepeat(Animation anim) {
            }
            public void onAnimationStart(Animation anim) {
            }
        });

        // main menu button
        ((ImageButton)context.findViewById(R.id.ft_menu)).setImageResource(ThemeUtils.getThemeAttrResourceId(context, R.attr.fotterMenuRoundMenu_ico));

        // Starts INVISIBLE because the click handler compares against INVISIBLE exactly; a tray
        // set GONE elsewhere would be treated as open and get the closing animation.
        context.findViewById(R.id.footer_btns_layout).setVisibility( View.INVISIBLE );
        context.findViewById(R.id.ft_menu).setOnClickListener(new View.OnClickListener() {
            public void onClick (View view)
            {
                if(context.findViewById(R.id.footer_btns_layout).getVisibility() == View.INVISIBLE)
                    context.findViewById(R.id.footer_btns_layout).startAnimation(btnsOutAnimation);
                else
                    context.findViewById(R.id.footer_btns_layout).startAnimation(btnsInAnimation);
            }

        });
    }
}
