/*
 * Book holds a cover image, a cover title and an ordered list of BookPage objects, and it can be
 * passed between Android components as a Parcel. getCoverImage falls back to the first page's
 * image when no cover was set, and it stores that value for later calls. The Parcel layout is
 * cover image, then cover title, then the typed page list, and the Parcel constructor must read in
 * the same order that writeToParcel writes.
 */
package gr.zaltelin.di.madgik.fernweh.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Book implements Parcelable {

    private String coverImage;
    private String coverTitle;
    private List<BookPage> bookPages;

    public Book() {
        // Starts with an empty list so that a book built this way has a non-null page list.
        bookPages = new ArrayList<>();
    }

    public Book(List<BookPage> pages) {
        // The given list is stored by reference, so later changes made through the caller's list
        // show up in this book.
        this.bookPages = pages;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public void setCoverTitle(String coverTitle) {
        this.coverTitle = coverTitle;
    }

    public void setBookPages(List<BookPage> pages) {
        this.bookPages = pages;
    }

    public String getCoverTitle() {
        return coverTitle;
    }

    public String getCoverImage() {
        if (coverImage != null) {
            return coverImage;
        } else if (bookPages != null && bookPages.size() > 0 && bookPages.get(0) != null) {
            // With no cover set and a first page whose image is "a.jpg", this stores "a.jpg", so
            // later calls return it even if the pages change.
            coverImage = bookPages.get(0).getImage();
            return coverImage;
        }
        return null;
    }

    public List<BookPage> getBookPages() {
        return bookPages;
    }

    public Book(Parcel in) {
        this.coverImage = in.readString();
        this.coverTitle = in.readString();
        this.bookPages = new ArrayList<>();
        // readTypedList rebuilds each page through BookPage.CREATOR into the new list.
        in.readTypedList(bookPages, BookPage.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.coverImage);
        dest.writeString(this.coverTitle);
        dest.writeTypedList(this.bookPages);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
}
