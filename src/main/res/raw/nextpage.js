(function () {
    var title = %s;
    var content = %s;
    var label = %s;
    var divider = document.createElement('div');
    divider.className = 'next-page';
    divider.style.cssText = 'margin:24px 0 12px;padding-top:12px;border-top:1px dashed;text-align:center;opacity:0.6;';
    divider.textContent = title ? label + ' · ' + title : label;
    document.body.appendChild(divider);
    var page = document.createElement('div');
    page.innerHTML = content;
    document.body.appendChild(page);
    %s
})();
