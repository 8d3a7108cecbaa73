// Shows, beside a webifiable entry's link, a box with links to the file and to it as a w10n store.
var opter = {
    box: null,
    show: function (id) {
        var link = document.getElementById(id);
        opter.hide();
        var box = document.createElement("span");
        box.style.cssText = "border: 1px solid #888; background: #ffd; padding: 2px 4px; margin-left: 8px;";
        box.innerHTML = "<a>file</a> | <a>w10n</a> | <a href='#'>close</a>";
        var links = box.getElementsByTagName("a");
        links[0].href = link.href;
        links[1].href = link.href + "/?output=html";
        links[2].onclick = function () { opter.hide(); return false; };
        link.parentNode.appendChild(box);
        opter.box = box;
    },
    hide: function () {
        if (opter.box !== null) {
            opter.box.parentNode.removeChild(opter.box);
            opter.box = null;
        }
    }
};
